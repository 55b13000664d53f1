/*
 * Checks that a WearService built by Robolectric passes watch messages and peer connections on as
 * local broadcasts, with the expected actions and extras. The Wearable objects are hand-written
 * anonymous implementations of the interfaces.
 */
package com.welvatro.demo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WearServiceTest {
    @Test
    public void watchMessagesAndPeerChangesAreRelayedAsLocalBroadcasts() {
        List<Intent> received = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        };
        // Only two of the wear actions are registered, so the size check below counts just these
        // two events.
        IntentFilter filter = new IntentFilter("com.welvatro.demo.wear-message-received");
        filter.addAction("com.welvatro.demo.wear-peer-connected");
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
        broadcasts.registerReceiver(receiver, filter);
        try {
            WearService service = Robolectric.buildService(WearService.class).create().get();
            // The callbacks are called directly on the service instead of arriving from a watch.
            // The request id is not expected in the broadcast.
            service.onMessageReceived(new MessageEvent() {
                public int getRequestId() { return 7; }
                public String getPath() { return "/demo/start"; }
                public byte[] getData() { return new byte[]{1, 2, 3}; }
                public String getSourceNodeId() { return "watch-1"; }
            });
            service.onPeerConnected(new Node() {
                public String getId() { return "watch-2"; }
                public String getDisplayName() { return "Watch"; }
                public boolean isNearby() { return true; }
            });
            // LocalBroadcastManager delivers on the main looper, so nothing is received until that
            // looper is idled.
            shadowOf(Looper.getMainLooper()).idle();

            // The order is the order of the calls above: the message first, then the peer.
            assertEquals(2, received.size());
            Intent message = received.get(0);
            assertEquals("com.welvatro.demo.wear-message-received", message.getAction());
            assertEquals("/demo/start", message.getStringExtra("path"));
            // assertArrayEquals compares contents, since the extra is read back as a byte array.
            assertArrayEquals(new byte[]{1, 2, 3}, message.getByteArrayExtra("data"));
            assertEquals("watch-1", message.getStringExtra("source_node"));
            assertEquals("com.welvatro.demo.wear-peer-connected", received.get(1).getAction());
            assertEquals("watch-2", received.get(1).getStringExtra("node_id"));
        } finally {
            // Unregistering in finally removes the receiver even when an assertion fails.
            broadcasts.unregisterReceiver(receiver);
        }
    }
}
