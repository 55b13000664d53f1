/*
 * Listens for docking broadcasts and shows what arrives as toasts. When the Motorola dock state
 * changes, it sends a ServiceMirror request with state enter or exit to the com.android.portal
 * PortalService. The constructor registers one receiver with the given context for three actions,
 * so listening starts as soon as the watcher is built. The receiver keeps the last Motorola state
 * it acted on in motorolaDockState and reacts only to changes of it.
 */
package com.welvatro.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import java.util.Set;

public class DockStatusWatcher
{
    private static final String LOG_ID = "DockStatusWatcher";
    /**
     * Seeded with the platform's undocked value (0), so a first report of undocked is not treated
     * as a change.
     */
    private int motorolaDockState = Intent.EXTRA_DOCK_STATE_UNDOCKED;

    /**
     * Used for every toast, service start and unregister call, so it must stay valid while the
     * receiver is registered.
     */
    private Context _ctx;
    public DockStatusWatcher(Context ctx)
    {
        _ctx = ctx;

        // the notification that fires when an Android device undocks/docks
        IntentFilter dockStatusFilter = new IntentFilter(Intent.ACTION_DOCK_EVENT);
        // The same mReceiver is registered for each filter, so its onReceive tells the sources
        // apart by action.
        ctx.registerReceiver(mReceiver, dockStatusFilter);

        // No branch in onReceive matches this action, so these broadcasts end in the generic toast
        // of the else branch.
        IntentFilter webtopDockFilter = new IntentFilter("com.motorola.dock.webtopevent");
        ctx.registerReceiver(mReceiver, webtopDockFilter);

        // The broadcast when an MOTOROLA attached to webtop dock is connected/disconnected.
        IntentFilter motorolaDockFilter = new IntentFilter("com.motorola.internal.intent.action.MOT_DOCK_EVENT");
        ctx.registerReceiver(mReceiver, motorolaDockFilter);

    }

    /**
     * Undoes the three registrations made by the constructor; the owner calls it when it is done
     * with the watcher.
     */
    public void unregister()
    {
        _ctx.unregisterReceiver(mReceiver);
    }

    /**
     * Field initializers run before the constructor body, so mReceiver is already set when the
     * constructor registers it.
     */
    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent == null) return;

            Log.i(LOG_ID, "----==================================================================== received intent: "+intent.toString());

            // Categories are used only in the generic toast below.
            Set<String> cats = intent.getCategories();

            Bundle extras = intent.getExtras();
            if(extras != null) Log.i(LOG_ID, "----==================================================================== received intent: "+intent.toString()+", extras = "+extras.keySet().toString());

            if(intent.getAction().equals(Intent.ACTION_DOCK_EVENT)) {
                Toast.makeText(_ctx, "INTENT: DOCK_EVENT, state = "+intent.getIntExtra(Intent.EXTRA_DOCK_STATE, -1), Toast.LENGTH_LONG).show();

                // new Handler() binds to the looper of the thread running onReceive. For a
                // receiver registered without a handler that is the main thread, so the delayed
                // toast shows there 15 seconds later.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(_ctx, "HANDLER WOOT", Toast.LENGTH_LONG).show();
                    }
                }, 15000);

            } else if(intent.getAction().equals("com.motorola.internal.intent.action.MOT_DOCK_EVENT")) {
                int dockState = intent.getIntExtra("com.motorola.internal.intent.extra.DOCK_STATE",-1);
                // A negative value means the extra was missing, since -1 is the default. An equal
                // state is ignored, so repeated broadcasts send no new request. Example: 0 then 3
                // schedules enter, a second 3 does nothing, and a later 0 sends exit at once.
                if(dockState >= 0 && dockState != motorolaDockState) {
                    Log.i(LOG_ID,"*** Motorola dock state changed: "+motorolaDockState+" --> "+dockState);
                    motorolaDockState = dockState;
                    switch(motorolaDockState) {
                        case 3:
                        {
                            // enter mirror mode after a short delay
                            Handler handler = new Handler();
                            // Enter is sent 5000 ms after the change rather than immediately.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Intent newIntent = new Intent("android.mot.PortalService.action.ServiceMirror");
                                    // setClassName makes the intent explicit, aimed at that one
                                    // service component.
                                    newIntent.setClassName("com.android.portal", "com.android.portal.PortalService");
                                    newIntent.putExtra("state", "enter");
                                    _ctx.startService(newIntent);
                                }
                            }, 5000);
                        }
                        break;
                        case 4:
                            // state 4 leaves the mirror state unchanged
                            break;
                        // Any other non-negative state, 0 included, sends exit right away.
                        default: {
                            Intent newIntent = new Intent("android.mot.PortalService.action.ServiceMirror");
                            newIntent.setClassName("com.android.portal", "com.android.portal.PortalService");
                            newIntent.putExtra("state", "exit");
                            _ctx.startService(newIntent);
                        }
                    }

                }

                // Shown for every MOT_DOCK_EVENT, whether or not the state changed.
                Toast.makeText(_ctx, "INTENT: MOT_DOCK_EVENT, state = "+intent.getIntExtra("com.motorola.internal.intent.extra.DOCK_STATE", -1)+", extras = "+((extras != null) ? extras.keySet().toString() : "nil"), Toast.LENGTH_LONG).show();
            } else {
                Toast toast = Toast.makeText(_ctx, "INTENT: "+intent.toString()+",, "+intent.getAction()+",, "+((cats != null) ? cats.toString() : "no_cats")+",, "+intent.getComponent()+",, "+intent.getDataString()+",, "+((extras != null) ? extras.keySet().toString() : "no_extras")+"..", Toast.LENGTH_LONG);
                toast.setDuration(20000);
                toast.show();
            }


        }
    };
}
