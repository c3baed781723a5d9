/*
 * Thin static wrappers for three platform calls. Two of them build a notification builder and a
 * notification channel, and the third registers a broadcast receiver. They keep no state, so
 * callers can reach these APIs through one class.
 */
package app.daltenor.messenger;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Each method only forwards its arguments to one platform call.
 */
public final class PlatformCalls {
  public static Notification.Builder notificationBuilder(Context context, String channelId) {
    return new Notification.Builder(context, channelId);
  }

  public static NotificationChannel notificationChannel(String id, CharSequence name, int importance) {
    return new NotificationChannel(id, name, importance);
  }

  /**
   * flags is passed unchanged as the receiver flags of registerReceiver.
   */
  public static Intent registerReceiver(MainActivity activity, BroadcastReceiver receiver,
      IntentFilter filter, int flags) {
    // Uses the registerReceiver overload that takes receiver flags. As with the other overloads,
    // it returns the current sticky intent that matches filter, or null.
    return activity.registerReceiver(receiver, filter, flags);
  }
}
