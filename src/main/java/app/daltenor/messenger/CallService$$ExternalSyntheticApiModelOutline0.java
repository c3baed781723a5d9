package app.daltenor.messenger;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Each m overload only forwards its arguments to one platform call.
 */
public final class CallService$$ExternalSyntheticApiModelOutline0 {
  public static Notification.Builder m(Context context, String string) {
    return new Notification.Builder(context, string);
  }

  public static NotificationChannel m(String string, CharSequence charSequence, int i) {
    return new NotificationChannel(string, charSequence, i);
  }

  /**
   * The int is passed unchanged as the receiver flags of registerReceiver.
   */
  public static Intent m(MainActivity activity, BroadcastReceiver broadcastReceiver,
      IntentFilter intentFilter, int i) {
    return activity.registerReceiver(broadcastReceiver, intentFilter, i);
  }
}
