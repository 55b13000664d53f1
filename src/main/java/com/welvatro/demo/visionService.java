/*
 * Runs a front-camera face detector inside a started service and turns its per-frame tracker
 * callbacks into debounced local broadcasts saying that a face has appeared or gone.
 * onStartCommand reads and validates the linger time and minimum face width, then builds and
 * starts the camera source if none is running. createCameraSource picks a low frame rate and
 * attaches a MultiProcessor that gives each detected face a FaceTracker. The trackers only post,
 * cancel and check delayed messages on m_Handler, whose looper runs on mHandlerThread; the handler
 * sets _faceDetected, sends the broadcasts and stops or restarts the camera. onCreate must run
 * before any start command, because createCameraSource and the trackers use m_Handler.
 */
package com.welvatro.demo;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.util.Range;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welvatro.util.Log;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;

/**
 * This service watches the front camera for faces and publishes local broadcast intents
 * when a face appears or disappears.
 *
 * The broadcasted intents are:
 *
 * 1. com.welvatro.demo.face-detected
 * 2. com.welvatro.demo.face-not-detected
 *
 */
public class visionService extends Service
{

    private final static String LOG_ID = "VISION_SERVICE";
    /**
     * Holds the last state broadcast: it becomes true only when the detected message is handled
     * and false when the not-detected message is, and trackers read it to decide which change to
     * schedule.
     */
    private Boolean _faceDetected = false;
    /**
     * Owns the looper behind m_Handler, so broadcasts and camera start and stop calls run on this
     * thread rather than inside the tracker callbacks.
     */
    private HandlerThread mHandlerThread;

    /**
     * Message codes for m_Handler; the trackers post the two face codes with a delay and cancel
     * them when the picture changes, which is how the linger debounce works.
     */
    private static final int  FACE_DETECTED_MESSAGE 	            = 101;
    private static final int  FACE_NOT_DETECTED_MESSAGE             = 102;
    private static final int  RESUME_DETECTION                      = 103;
    private static final int  PAUSE_DETECTION                       = 104;
    /**
     * Set by onStartCommand and used by the handler to reach LocalBroadcastManager; face messages
     * are posted only after a camera source exists, and that source is built after this is
     * assigned.
     */
    private Context _applicationContext;

    /**
     * linger_ms is how long a face must stay in or out of the frame before the change is broadcast.
     */
    private int linger_ms = 2000;

    /**
     * min_face_percentage is the percentage of the camera view width a face must exceed; smaller
     * faces are considered too small for this app to operate correctly.  An example of this could be
     * someone standing several yards away from the device.
     *
     * The value should be between 0 - 100.
     */
    private int min_face_percentage = 20;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        _applicationContext = getApplicationContext();

        // Extras override the current values on every start command, even while the camera is
        // already running, so a later start changes the thresholds used by live trackers.
        linger_ms = intent.getIntExtra("linger_time_millis", 2000);
        min_face_percentage = intent.getIntExtra("face-camera-percentage", 20);

        // The bounds are inclusive: 0 and 100 are kept, while -1 or 101 revert to 20. A linger of
        // 0 passes the check below, so changes are posted with no delay.
        if(min_face_percentage < 0 || min_face_percentage > 100) {
            Log.w(LOG_ID, "min_face_percentage: " + min_face_percentage + " is an invalid value.  Reverting to default.");
            min_face_percentage = 20;
        }

        if(linger_ms < 0) {
            Log.w(LOG_ID, "linger_ms: " + linger_ms + " is an invalid value.  Reverting to default.");
            linger_ms = 2000;
        }

        // Only the first start command that succeeds in starting the camera builds it; a source
        // that failed to start is released, so the next start command tries again.
        if ( cameraSource == null)
        {
            try {
                createCameraSource();
                cameraSource.start();
            } catch (Exception e) {
                e.printStackTrace();
                if (cameraSource != null) cameraSource.release();
                cameraSource = null;
            }
        }

        return START_STICKY_COMPATIBILITY;
    }


    /**
     * Null until a start command builds and starts it without an exception; the handler and
     * onDestroy check for null before using it.
     */
    CameraSource cameraSource;

    @Override
    public void onCreate() {
        super.onCreate();

        mHandlerThread = new HandlerThread("VisionServiceHandlerThread");
        mHandlerThread.start();

        // Handles all four message codes on mHandlerThread; an exception in one message is logged,
        // so a later message is still handled.
        m_Handler = new Handler(mHandlerThread.getLooper()) {
            @Override
            public void handleMessage(Message inputMessage)
            {
                try {
                    Log.i(LOG_ID, "handleMessage: " + inputMessage.toString());
                    if (inputMessage.what == FACE_DETECTED_MESSAGE) {
                        _faceDetected = true;
                        Intent faceDetectedIntent = new Intent("com.welvatro.demo.face-detected");
                        LocalBroadcastManager.getInstance(_applicationContext).sendBroadcast(faceDetectedIntent);
                    } else if (inputMessage.what == FACE_NOT_DETECTED_MESSAGE) {
                        // The not-detected broadcast goes out whenever this message is handled,
                        // whatever the flag held; the trackers queue the message only while
                        // _faceDetected is true.
                        if(_faceDetected == true)
                            _faceDetected = false;

                        Intent faceNotDetectedIntent = new Intent("com.welvatro.demo.face-not-detected");
                        LocalBroadcastManager.getInstance(_applicationContext).sendBroadcast(faceNotDetectedIntent);
                    } else if (inputMessage.what == RESUME_DETECTION) {
                        if (cameraSource != null) {
                            cameraSource.start();
                        }
                    } else if (inputMessage.what == PAUSE_DETECTION) {
                        if (cameraSource != null) {
                            // Stopping the camera and scheduling a resume after half the linger
                            // time makes it cycle while no face is found: with the default 2000 ms
                            // linger, the camera stays off for 1000 ms before RESUME_DETECTION
                            // starts it again.
                            cameraSource.stop();
                            m_Handler.sendEmptyMessageDelayed(RESUME_DETECTION, linger_ms / 2);
                        }
                    }

                } catch (Exception e) {
                    Log.e(LOG_ID, "Caught exception: ", e);
                }
            }
        };
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }  // Not using this.

    @Override
    public void onDestroy()
    {
        // Dropping a pending resume, and quitting the thread with any pending pause that would
        // queue one, keeps the handler from starting a released camera.
        m_Handler.removeMessages(RESUME_DETECTION);
        mHandlerThread.quit();

        // cameraSource is still null here if no start command ever got the camera running.
        if(cameraSource != null) {
            cameraSource.stop();
            cameraSource.release();
        }
    }

    public void createCameraSource()
    {

        // Zero means no rate found yet; it remains if there is no front camera or the camera query
        // throws, and the clamp below then replaces it.
        Integer lowest = 0;
        CameraManager manager = (CameraManager) this.getSystemService(Context.CAMERA_SERVICE);
        String[] cameraIds;
        try {
            cameraIds = manager.getCameraIdList();

            for (final String cameraId : cameraIds)
            {
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);

                Integer cOrientation = characteristics.get(CameraCharacteristics.LENS_FACING);

                if (cOrientation != null)
                {
                    if(cOrientation == CameraCharacteristics.LENS_FACING_FRONT)
                    {
                        // Find the lowest fps the front camera supports.
                        for(final Range<Integer> range: characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES))
                        {
                            // Keeps the smallest lower bound across all ranges: for ranges [7,30],
                            // [15,15] and [30,30], the result is 7.
                            if(lowest ==0)
                                lowest = range.getLower();
                            else if(range.getLower() < lowest)
                                lowest = range.getLower();
                        }

                        Log.d(LOG_ID, "Min supported fps: " + lowest);
                        // Only the first front-facing camera in the id list is examined.
                        break;
                    }
                }
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }

        // Rates outside 1 to 15 fall back to 15, so a lowest rate of 24 is still requested as 15
        // fps, while 7 stays 7.
        if(lowest < 1 || lowest > 15)
            lowest = 15;

        // Fast mode, no landmarks or classifications and only the most prominent face keep the
        // work per frame small; the face width is the only face property the trackers read.
        FaceDetector detector = new FaceDetector.Builder(this)
                .setTrackingEnabled(false)
                .setLandmarkType(FaceDetector.NO_LANDMARKS)
                .setClassificationType(FaceDetector.NO_CLASSIFICATIONS)
                .setMode(FaceDetector.FAST_MODE)
                .setProminentFaceOnly(true)
                .build();

        // MultiProcessor asks the factory for a new tracker for each face it starts following, so
        // the debounce state lives in the shared handler and flag, not in individual trackers.
        detector.setProcessor(
                new MultiProcessor.Builder<>(new FaceTrackerFactory())
                        .build());

        cameraSource = new CameraSource.Builder(this, detector)
                .setRequestedPreviewSize(240, 320)
                .setFacing(CameraSource.CAMERA_FACING_FRONT)
                .setRequestedFps(lowest)
                .build();

        // Queues a RESUME_DETECTION 100 ms later, which calls start on whatever camera source is
        // set when the message is handled; this is separate from the start that onStartCommand
        // calls directly.
        m_Handler.sendEmptyMessageDelayed(RESUME_DETECTION, 100);
    }



    /**
     * Each call returns a fresh FaceTracker; the face argument is not used to configure it.
     */
    private class FaceTrackerFactory implements MultiProcessor.Factory<Face>
    {
        @Override
        public Tracker<Face> create(Face face)
        {
            return new FaceTracker();
        }
    }

    private Handler m_Handler;


    private class FaceTracker extends Tracker<Face>
    {
        private final float THRESHOLD = 0.75f;

        @Override
        public void onUpdate(Detector.Detections<Face> detectionResults, Face face)
        {
            Log.i(LOG_ID, "onUpdate: Face detected.");

            // Float division of the face width by the frame width: a 60-pixel face in a 240-pixel
            // frame gives 0.25, which is 25 percent and passes the default threshold of 20.
            float size = face.getWidth() / detectionResults.getFrameMetadata().getWidth();

            if(size * 100 > min_face_percentage)
            {
                // A large face cancels a pending disappearance and, if no face is broadcast yet
                // and none is queued, schedules the appearance; it fires only if linger_ms passes
                // without a small-face update or onMissing cancelling it.
                m_Handler.removeMessages(FACE_NOT_DETECTED_MESSAGE);

                if(_faceDetected == false && ! m_Handler.hasMessages(FACE_DETECTED_MESSAGE) ) {
                    m_Handler.sendEmptyMessageDelayed(FACE_DETECTED_MESSAGE, linger_ms);
                }
            }
            else {
                Log.i(LOG_ID, "onUpdate: Face detected.  But too small.");
                // A face that is too small counts as absent: it cancels any pending appearance and
                // schedules a disappearance only while a face is currently broadcast.
                m_Handler.removeMessages(FACE_DETECTED_MESSAGE);

                if(_faceDetected == true && ! m_Handler.hasMessages(FACE_NOT_DETECTED_MESSAGE) ) {
                    m_Handler.sendEmptyMessageDelayed(FACE_NOT_DETECTED_MESSAGE, linger_ms);
                }
            }

        }

        @Override
        public void onMissing(Detector.Detections<Face> detectionResults)
        {
            Log.i(LOG_ID, "onMissing: Face Not Detected yet!");

            // Cancelling here means a face must avoid any missing frame for the whole linger
            // period before it is broadcast, because the next large-face update starts the full
            // delay again.
            m_Handler.removeMessages(FACE_DETECTED_MESSAGE);

            if(_faceDetected == true && !m_Handler.hasMessages(FACE_NOT_DETECTED_MESSAGE) )
                m_Handler.sendEmptyMessageDelayed(FACE_NOT_DETECTED_MESSAGE, linger_ms);


            // Each missing frame also asks the handler to pause the camera unless a pause is
            // already queued; the pause handler then schedules the resume.
            if(! m_Handler.hasMessages(PAUSE_DETECTION) )
                    m_Handler.sendEmptyMessage(PAUSE_DETECTION);
        }

        @Override
        public void onDone()
        {
            super.onDone();
        }
    }

}
