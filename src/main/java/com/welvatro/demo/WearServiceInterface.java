/*
 * Declares the callbacks that a WearService hands on: the service lifecycle, then the Wearable
 * data, message, peer, capability and channel events. An implementation receives the WearService
 * through bindService, and WearServiceImpl uses it as the context for its local broadcasts.
 */
package com.welvatro.demo;

import android.content.Intent;
import android.content.res.Configuration;

import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.Channel;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;

import java.util.List;

/**
 * What WearService forwards to the implementation that it loads dynamically.
 */
public interface WearServiceInterface {
    /**
     * WearServiceImpl keeps this service and sends every broadcast through it, so this call has to
     * come before any event method.
     */
    void bindService(WearService service);
    void onCreate();
    int onStartCommand(Intent intent, int flags, int startId);
    void onDestroy();
    void onConfigurationChanged(Configuration newConfig);
    void onLowMemory();
    void onDataChanged(DataEventBuffer dataEvents);
    void onMessageReceived(MessageEvent messageEvent);
    void onPeerConnected(Node peer);
    void onPeerDisconnected(Node peer);
    void onConnectedNodes(List<Node> connectedNodes);
    void onCapabilityChanged(CapabilityInfo capabilityInfo);
    void onChannelOpened(Channel channel);
    void onChannelClosed(Channel channel, int closeReason, int appSpecificErrorCode);
    void onInputClosed(Channel channel, int closeReason, int appSpecificErrorCode);
    void onOutputClosed(Channel channel, int closeReason, int appSpecificErrorCode);
}
