/*
 * Drives visionService's face presence logic without a real camera or model. A front camera is
 * registered with ShadowCamera, the detector's processor is reached by reflection, and each see
 * call feeds it one frame of detections. advance moves the clock and drains the service's handler
 * thread and then the main looper, while the receiver records the resulting broadcasts. The tests
 * pin the linger timing, the size threshold as a share of frame width, the camera pause after a
 * miss, the fallbacks for bad extras, and shutdown.
 */
package com.welvatro.demo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.ImageFormat;
import android.graphics.PointF;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.Contour;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.Landmark;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VisionServiceTest {
    /**
     * Frames are 240 wide, so a face width of 48 is exactly 20%, 100 is about 41% and 40 is about
     * 16%.
     */
    private static final int FRAME_WIDTH = 240;
    private final List<String> broadcasts = new ArrayList<>();
    private Detector.Processor<Face> processor;
    private visionService service;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent.getAction().replace("com.welvatro.demo.", ""));
        }
    };

    @Before
    public void registerFrontCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Adds camera id 0 facing front; without it the service finds no camera to open, which the
        // last test relies on.
        ShadowCamera.addCameraInfo(0, info);
        IntentFilter filter = new IntentFilter("com.welvatro.demo.face-detected");
        filter.addAction("com.welvatro.demo.face-not-detected");
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(receiver, filter);
    }

    @After
    public void unregister() {
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(receiver);
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent) throws Exception {
        service = Robolectric.buildService(visionService.class, intent).create().startCommand(0, 1).get();
        // the face detector that createCameraSource hands to the camera source, and its processor
        Object frameProcessor = fieldOfType(service.cameraSource, Runnable.class);
        Object detector = fieldOfType(frameProcessor, Detector.class);
        processor = (Detector.Processor<Face>) fieldOfType(detector, Detector.Processor.class);
    }

    /**
     * Walks up from the runtime class and returns the value of the first declared field assignable
     * to the type, or throws if none matches. Thread fields are skipped because Thread implements
     * Runnable and would otherwise be taken for the frame processor. The value may be null, which
     * the camera assertions read as a closed camera.
     */
    private static Object fieldOfType(Object owner, Class<?> type) throws Exception {
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (type.isAssignableFrom(f.getType()) && !Thread.class.isAssignableFrom(f.getType())) {
                    f.setAccessible(true);
                    return f.get(owner);
                }
            }
        }
        throw new AssertionError("no " + type + " in " + owner);
    }

    /** Stands in for the camera and the face model: one frame's detections, a face of the given width or none. */
    private void see(int faceWidth) {
        SparseArray<Face> faces = new SparseArray<>();
        // A width of zero or less sends a frame with no faces, which the tests expect to count as
        // a miss.
        if (faceWidth > 0) {
            faces.put(1, new Face(1, new PointF(120, 160), faceWidth, faceWidth, 0, 0, 0,
                    new Landmark[0], new Contour[0], 0.5f, 0.5f, 0.5f, 1f));
        }
        Frame.Metadata metadata = new Frame.Builder()
                .setImageData(ByteBuffer.allocate(FRAME_WIDTH * 320 * 2), FRAME_WIDTH, 320, ImageFormat.NV21)
                .build().getMetadata();
        processor.receiveDetections(new Detector.Detections<>(faces, metadata, true));
    }

    private void advance(long ms) {
        ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
        // The handler thread goes first, so any work it posts is on the main looper before that
        // looper is idled, and the main looper then delivers the local broadcasts. A dead handler
        // thread, as after onDestroy, is skipped.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals("VisionServiceHandlerThread") && looper.getThread().isAlive()) {
                shadowOf(looper).idle();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent intent(int linger, int percentage) {
        return new Intent(RuntimeEnvironment.getApplication(), visionService.class)
                .putExtra("linger_time_millis", linger).putExtra("face-camera-percentage", percentage);
    }

    @Test
    public void faceSeenForLingerIsBroadcastAndItsAbsenceToo() throws Exception {
        // The face is seen at 0 and again at 999 ms, but it is announced only when the clock
        // reaches 1000, a full linger after it was first seen.
        start(intent(1000, 20));
        see(100);
        advance(999);
        assertTrue(broadcasts.isEmpty());
        see(100);
        advance(1);
        assertEquals(List.of("face-detected"), broadcasts);

        see(40);  // 16% of the frame: too small
        // A face that is too small counts as absence, which is also announced only after a full
        // linger: at 1000 ms, not at 999.
        advance(999);
        assertEquals(1, broadcasts.size());
        advance(1);
        assertEquals(List.of("face-detected", "face-not-detected"), broadcasts);
    }

    @Test
    public void aFaceTooSmallOrGoneBeforeLingerIsNotBroadcast() throws Exception {
        start(intent(1000, 20));
        // Each half-linger sighting is cut off, once by a face that is too small and once by none,
        // so presence never starts and no end of presence is broadcast either.
        see(100);
        advance(500);
        see(40);
        advance(1000);
        see(100);
        advance(500);
        see(0);
        advance(1000);
        assertTrue(broadcasts.isEmpty());
    }

    @Test
    public void aMissPausesTheCameraForHalfTheLingerAndEndsThePresence() throws Exception {
        start(intent(1000, 20));
        see(100);
        advance(1000);
        assertNotNull(fieldOfType(service.cameraSource, Camera.class));

        see(0);
        // advance(0) runs the posted pause at once. The miss closes the camera for half the
        // linger, 500 ms, while the not-detected broadcast still comes a full linger, 1000 ms,
        // after the miss.
        advance(0);
        assertNull(fieldOfType(service.cameraSource, Camera.class));
        advance(499);
        assertNull(fieldOfType(service.cameraSource, Camera.class));
        advance(1);
        assertNotNull(fieldOfType(service.cameraSource, Camera.class));
        advance(499);
        assertEquals(List.of("face-detected"), broadcasts);
        advance(1);
        assertEquals(List.of("face-detected", "face-not-detected"), broadcasts);
    }

    @Test
    public void badExtrasFallBackToTwoSecondsAndTwentyPercent() throws Exception {
        // A negative linger and a percentage above 100 both fall back, to 2000 ms and 20%, and the
        // 25% face passes that threshold.
        start(intent(-5, 150));
        see(60);  // 25% of the frame
        advance(1999);
        assertTrue(broadcasts.isEmpty());
        advance(1);
        assertEquals(List.of("face-detected"), broadcasts);
    }

    @Test
    public void destroyEndsTheHandlerThreadAndAPendingPauseRestartsNoCamera() throws Exception {
        start(intent(1000, 20));
        see(100);
        advance(1000);
        Looper looper = ((Handler) fieldOfType(service, Handler.class)).getLooper();
        // Pausing the handler's looper holds the pause task from the miss in its queue, so
        // onDestroy runs before it. After unpausing, the camera must stay closed and the thread
        // must end within a second.
        shadowOf(looper).pause();
        see(0);  // the pause waits on the handler thread
        service.onDestroy();
        if (shadowOf(looper).isPaused()) shadowOf(looper).unPause();
        advance(1000);
        looper.getThread().join(1000);
        assertFalse(looper.getThread().isAlive());
        assertNull(fieldOfType(service.cameraSource, Camera.class));
    }

    @Test
    public void aFailedCameraStartIsTriedAgainByTheNextStartCommand() throws Exception {
        // With no camera info, the first start cannot open a camera; the second startCommand, made
        // after a front camera appears, must open it.
        ShadowCamera.clearCameraInfo();
        ServiceController<visionService> controller =
                Robolectric.buildService(visionService.class, intent(1000, 20)).create().startCommand(0, 1);
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, info);
        controller.startCommand(0, 2);
        assertNotNull(fieldOfType(controller.get().cameraSource, Camera.class));
    }
}
