/*
 * Estimates the offset between a server's clock and the device clock from timed requests and adds
 * it to time reads. adjustError narrows a window of possible offsets with each sample and stores
 * its midpoint. The current-time methods apply it only after setContext has been given a context,
 * and only while the "force_device_time" flag in the "vars" preferences is false.
 */
package com.welvatro.util;

import android.content.Context;

public class TimeSync {

  public static final String LOG_ID = "TimeSync";
  private static long _error;
  private static long _dtmin = 0;
  private static long _dtmax = 0;
  private static Context _ctx = null;

  public static long error() {
    return _error;
  }

  public static long currentTimeMillis() {
    long result = System.currentTimeMillis();
    if (_ctx != null) {
      if(!_ctx.getApplicationContext().getSharedPreferences("vars", Context.MODE_PRIVATE).getBoolean("force_device_time", false)) {
        result += _error;
      }
    }
    return result;
  }

  public static long currentTimeSeconds() {
    long now = System.currentTimeMillis();
    if (_ctx != null) {
      if(!_ctx.getApplicationContext().getSharedPreferences("vars", Context.MODE_PRIVATE).getBoolean("force_device_time", false)) {
        now = now + _error;
      }
    }
    return now / 1000;
  }


  public static void adjustError(long okHttpLocalStartTime, long serverDate, long okHttpLocalEndTime) {
    // The server stamped its date during the request, so the offset lies between server minus end
    // and server minus start. Start 1000, end 1200 and server 5100 give [3900, 4100] and an error
    // of 4000.
    long dtmin = serverDate - okHttpLocalEndTime;
    long dtmax = serverDate - okHttpLocalStartTime;

    // After the first sample, the window is intersected with the earlier one; before it the window
    // is still [0, 0].
    if (_dtmin != 0 || _dtmax != 0) {
      if (_dtmin > dtmin) dtmin = _dtmin;
      if (_dtmax < dtmax) dtmax = _dtmax;
    }

    _error = (dtmin + dtmax) / 2;
    _dtmin = dtmin;
    _dtmax = dtmax;
    Log.i(LOG_ID, "new time error = " + _error);
  }

  public static void setContext(Context _ctx) {
    TimeSync._ctx = _ctx;
  }
}
