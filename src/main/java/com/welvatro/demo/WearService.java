/*
 * Forwards every Wearable listener callback and service lifecycle call to an implementation object
 * created by reflection from a class looked up at runtime, held in _s behind WearServiceInterface.
 * Most callbacks call the superclass first and then loadImpl, so whichever callback arrives first
 * creates the implementation, binds this service into it and runs onAfterImplLoaded; later calls
 * reuse the same instance. onConfigurationChanged and onLowMemory forward only if an
 * implementation already exists. Each forwarded call is wrapped so that an exception, including
 * one from a null _s after a failed load, is logged and swallowed.
 */
package com.welvatro.demo;

import android.content.Intent;
import android.content.res.Configuration;

import com.welvatro.util.Log;
import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.Channel;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.WearableListenerService;

import java.util.List;

/**
 * Callbacks for DataApi, MessageApi and CapabilityApi as well as connectivity callbacks.
 * <p></p>
 * The implementation is loaded dynamically from the class named
 * com.welvatro.demo.lib.WearServiceImpl and all calls are forwarded to it.
 *
 */
public class WearService extends WearableListenerService
{
    private static final String LOG_ID = "WearService";

    /**
     * Implementation instance shared by all callbacks; null until loadImpl succeeds, and set back
     * to null when any loading step throws, so the next loading callback tries again.
     */
    protected WearServiceInterface _s;

    /**
     * Loads the external dynamic class with functionality.
     *
     */
    private void loadImpl() {
        // Loading is lazy: once an instance exists, later calls return immediately without
        // touching the class loader.
        if(_s == null) {
            try {
                // This service is passed as the context, and newInstance needs a no-argument
                // constructor on the named class or it throws into the catch below.
                Class dynamicClass = com.welvatro.util.ClassLoader.getDynamicClass(this, null, "com.welvatro.demo.lib.WearServiceImpl");
                _s = (WearServiceInterface) dynamicClass.newInstance();
                // bindService runs before the hook, so a subclass's onAfterImplLoaded sees an
                // implementation already tied to this service.
                _s.bindService(this);
                onAfterImplLoaded();
            } catch (Exception e) {
                Log.e(LOG_ID, "Caught exception: ", e);
                // A failure in lookup, construction, binding or the hook discards the partial
                // instance, so callbacks never reach a half-initialised object.
                _s = null;
            }
        }
    }

    /**
     * Override this method to do something right after the external class has been loaded.
     */
    protected void onAfterImplLoaded()
    {}

    /**
     * This is the service entry method.  It loads the external class.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // If loading fails, _s stays null and the forwarded call throws; the catch logs it, and
        // creation still completes because super.onCreate already ran.
        try {
            loadImpl();
            _s.onCreate();
        } catch (Exception e) {
            Log.e(LOG_ID, "Caught exception: ", e);
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)  {
        try {
            loadImpl();
            // The implementation chooses the start mode; the fallback below is returned only when
            // loading failed or the implementation threw.
            return _s.onStartCommand(intent, flags, startId);
        } catch (Exception e) {
            Log.e(LOG_ID, "Caught exception: ", e);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // loadImpl runs even at teardown, so if no earlier callback loaded the implementation, one
        // is created just to receive onDestroy.
        try {
            loadImpl();
            _s.onDestroy();
        } catch (Exception e) {
            Log.e(LOG_ID, "Caught exception: ", e);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        try {
            // This callback does not load the implementation; a configuration change that arrives
            // before any load reaches only the superclass.
            if(_s != null)
                _s.onConfigurationChanged(newConfig);
        }
        catch (Exception e)
        {
            Log.e(LOG_ID, "Caught exception: ", e);
        }
    }

    @Override
    public void onLowMemory() {
        try {
            // Same non-loading rule as configuration changes: nothing is forwarded until another
            // callback has created the implementation.
            if(_s != null)
                _s.onLowMemory();
        }
        catch (Exception e)
        {
            Log.e(LOG_ID, "Caught exception: ", e);
        }
    }

    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {
        super.onDataChanged(dataEvents);

        // The data, message, peer, capability and channel callbacks all follow one pattern:
        // superclass first, then the lazy load, then the forward with unchanged arguments, with
        // any exception logged.
        try {
            loadImpl();
            _s.onDataChanged(dataEvents);
        } catch (Exception e) {
            Log.e(LOG_ID, "Caught exception: ", e);
        }
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        super.onMessageReceived(messageEvent);

        try {
            loadImpl();
            _s.onMessageReceived(messageEvent);
        } catch (Exception e) {
            Log.e(LOG_ID, "Caught exception: ", e);
        }
    }

    @Override
    public void onPeerConnected(Node peer) {
        super.onPeerConnected(peer);

        try {
            loadImpl();
            _s.onPeerConnected(peer);
        } catch (Exception e) {
            Log.e(LOG_ID, "Caught exception: ", e);
        }
    }

    @Override
    public void onPeerDisconnected(Node peer) {
        super.onPeerDisconnected(peer);

        try {
            loadImpl();
            _s.onPeerDisconnected(peer);
        } catch (Exception e) {
            Log.e(LOG_ID, "Caught exception: ", e);
        }
    }

    @Override
    public void onConnectedNodes(List<Node> connectedNodes) {
        super.onConnectedNodes(connectedNodes);

        try {
            loadImpl();
            _s.onConnectedNodes(connectedNodes);
        } catch (Exception e) {
            Log.e(LOG_ID, "Caught exception: ", e);
        }
    }

    @Override
    public void onCapabilityChanged(CapabilityInfo capabilityInfo) {
        super.onCapabilityChanged(capabilityInfo);

        try {
            loadImpl();
            _s.onCapabilityChanged(capabilityInfo);
        } catch (Exception e) {
            Log.e(LOG_ID, "Caught exception: ", e);
        }
    }

    @Override
    public void onChannelOpened(Channel channel) {
        super.onChannelOpened(channel);

        try {
            loadImpl();
            _s.onChannelOpened(channel);
        } catch (Exception e) {
            Log.e(LOG_ID, "Caught exception: ", e);
        }
    }

    @Override
    public void onChannelClosed(Channel channel, int closeReason, int appSpecificErrorCode) {
        super.onChannelClosed(channel, closeReason, appSpecificErrorCode);

        try {
            loadImpl();
            _s.onChannelClosed(channel, closeReason, appSpecificErrorCode);
        } catch (Exception e) {
            Log.e(LOG_ID, "Caught exception: ", e);
        }
    }

    @Override
    public void onInputClosed(Channel channel, int closeReason, int appSpecificErrorCode) {
        super.onInputClosed(channel, closeReason, appSpecificErrorCode);

        try {
            loadImpl();
            _s.onInputClosed(channel, closeReason, appSpecificErrorCode);
        } catch (Exception e) {
            Log.e(LOG_ID, "Caught exception: ", e);
        }
    }

    @Override
    public void onOutputClosed(Channel channel, int closeReason, int appSpecificErrorCode) {
        super.onOutputClosed(channel, closeReason, appSpecificErrorCode);

        try {
            loadImpl();
            _s.onOutputClosed(channel, closeReason, appSpecificErrorCode);
        } catch (Exception e) {
            Log.e(LOG_ID, "Caught exception: ", e);
        }
    }
}
