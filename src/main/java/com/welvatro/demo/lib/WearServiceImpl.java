/*
 * Turns each Wearable callback into one local broadcast whose action is the shared prefix plus an
 * event name. Only plain ids, paths, bytes and codes are copied into the extras, so receivers
 * never hold the Wearable objects. The lifecycle callbacks do nothing beyond returning a start
 * mode. The WearService given to bindService is the only state, and it serves as the broadcast
 * context.
 */
package com.welvatro.demo.lib;

import android.app.Service;
import android.content.Intent;
import android.content.res.Configuration;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welvatro.demo.WearService;
import com.welvatro.demo.WearServiceInterface;
import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.Channel;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Relays what arrives from the watch to the rest of the app as local broadcasts, one per event:
 *
 * com.welvatro.demo.wear-message-received (path, data, source_node), wear-data-changed (uris),
 * wear-peer-connected and wear-peer-disconnected (node_id), wear-connected-nodes (node_ids),
 * wear-capability-changed (capability, node_ids), wear-channel-opened (path, node_id) and
 * wear-channel-closed, wear-input-closed, wear-output-closed (path, node_id, close_reason,
 * app_error_code).
 */
public class WearServiceImpl implements WearServiceInterface {
    private static final String ACTION_PREFIX = "com.welvatro.demo.wear-";
    /**
     * Set by bindService and read by every broadcast. It stays null until then, so bindService has
     * to come first.
     */
    private WearService mService;

    @Override
    public void bindService(WearService service) {
        mService = service;
    }

    private void broadcast(Intent intent) {
        // LocalBroadcastManager delivers only inside this process. Its sendBroadcast queues
        // delivery to the main thread rather than calling the receivers at once.
        LocalBroadcastManager.getInstance(mService).sendBroadcast(intent);
    }

    /**
     * Gives the node ids in the collection's iteration order. An empty collection gives an empty
     * list, which is still sent as the extra.
     */
    private static ArrayList<String> nodeIds(Collection<Node> nodes) {
        ArrayList<String> ids = new ArrayList<>();
        for (Node node : nodes) {
            ids.add(node.getId());
        }
        return ids;
    }

    /**
     * Shared by the three close callbacks, which differ only in the event name; the two codes are
     * passed through unchanged.
     */
    private void broadcastChannel(String event, Channel channel, int closeReason, int appSpecificErrorCode) {
        broadcast(new Intent(ACTION_PREFIX + event)
                .putExtra("path", channel.getPath())
                .putExtra("node_id", channel.getNodeId())
                .putExtra("close_reason", closeReason)
                .putExtra("app_error_code", appSpecificErrorCode));
    }

    @Override
    public void onCreate() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Returned as a service's start result, START_NOT_STICKY tells Android not to recreate the
        // service after it is killed unless a start is still pending.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public void onLowMemory() {
    }

    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {
        // Only each changed item's URI string goes out, so receivers must fetch the item
        // themselves. Whether the item changed or was deleted is not carried.
        ArrayList<String> uris = new ArrayList<>();
        for (DataEvent event : dataEvents) {
            uris.add(event.getDataItem().getUri().toString());
        }
        broadcast(new Intent(ACTION_PREFIX + "data-changed").putStringArrayListExtra("uris", uris));
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        broadcast(new Intent(ACTION_PREFIX + "message-received")
                .putExtra("path", messageEvent.getPath())
                .putExtra("data", messageEvent.getData())
                .putExtra("source_node", messageEvent.getSourceNodeId()));
    }

    @Override
    public void onPeerConnected(Node peer) {
        broadcast(new Intent(ACTION_PREFIX + "peer-connected").putExtra("node_id", peer.getId()));
    }

    @Override
    public void onPeerDisconnected(Node peer) {
        broadcast(new Intent(ACTION_PREFIX + "peer-disconnected").putExtra("node_id", peer.getId()));
    }

    @Override
    public void onConnectedNodes(List<Node> connectedNodes) {
        broadcast(new Intent(ACTION_PREFIX + "connected-nodes").putStringArrayListExtra("node_ids", nodeIds(connectedNodes)));
    }

    @Override
    public void onCapabilityChanged(CapabilityInfo capabilityInfo) {
        // A capability with no reachable nodes still broadcasts, with an empty node_ids list.
        broadcast(new Intent(ACTION_PREFIX + "capability-changed")
                .putExtra("capability", capabilityInfo.getName())
                .putStringArrayListExtra("node_ids", nodeIds(capabilityInfo.getNodes())));
    }

    @Override
    public void onChannelOpened(Channel channel) {
        // An opened channel carries only the path and node id; the close reason and error code
        // come with the close events.
        broadcast(new Intent(ACTION_PREFIX + "channel-opened")
                .putExtra("path", channel.getPath())
                .putExtra("node_id", channel.getNodeId()));
    }

    @Override
    public void onChannelClosed(Channel channel, int closeReason, int appSpecificErrorCode) {
        broadcastChannel("channel-closed", channel, closeReason, appSpecificErrorCode);
    }

    @Override
    public void onInputClosed(Channel channel, int closeReason, int appSpecificErrorCode) {
        broadcastChannel("input-closed", channel, closeReason, appSpecificErrorCode);
    }

    @Override
    public void onOutputClosed(Channel channel, int closeReason, int appSpecificErrorCode) {
        broadcastChannel("output-closed", channel, closeReason, appSpecificErrorCode);
    }
}
