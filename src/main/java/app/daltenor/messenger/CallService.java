/*
 * Keeps one voice session and its channel id and name in static fields shared across the process,
 * so callers reach the call through voice(), channelId() and channelName(). The service itself
 * only owns the foreground notification. attach() installs a session and starts the service, and
 * onStartCommand() posts the ongoing notification, whose Leave action sends ACTION_STOP back to
 * this service. leave(), that stop action and onDestroy() each clear the fields and close whatever
 * session is held at that moment.
 */
package app.daltenor.messenger;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

// Process-lifetime holder for an active voice session, with a foreground notification
// while connected.
public final class CallService extends Service {
  private static final int NOTIFICATION_ID = 41;
  static final String ACTION_STOP = "app.daltenor.messenger.STOP_CALL";

  /**
   * Volatile so a session set on one thread is seen by readers on others; the three fields are
   * still written one at a time, not as a unit.
   */
  private static volatile VoiceSession voice;
  private static volatile String voiceChannelName;
  private static volatile String voiceChannelId;

  static VoiceSession voice() { return voice; }
  static String channelId() { return voiceChannelId; }
  static String channelName() { return voiceChannelName; }

  static void attach(Context context, VoiceSession session, String channelId, String channelName) {
    VoiceSession previous = voice;
    voice = session;
    voiceChannelId = channelId;
    voiceChannelName = channelName;
    // The fields point at the new session before the old one is closed; passing the session
    // already held leaves it open.
    if (previous != null && previous != session) previous.close();
    context.startForegroundService(
        new Intent(context, CallService.class).putExtra("channel", channelName));
  }

  static void leave(Context context) {
    VoiceSession session = voice;
    // Cleared before stopService, so the onDestroy that follows finds voice null and does not
    // close the session a second time.
    voice = null;
    voiceChannelName = null;
    voiceChannelId = null;
    if (session != null) session.close();
    context.stopService(new Intent(context, CallService.class));
  }

  @Override public void onCreate() {
    super.onCreate();
    NotificationChannel channel = new NotificationChannel(
        "daltenor_call", "Daltenor calls", NotificationManager.IMPORTANCE_LOW);
    channel.setDescription("Active voice and video calls");
    getSystemService(NotificationManager.class).createNotificationChannel(channel);
  }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null && ACTION_STOP.equals(intent.getAction())) {
      leave(this);
      stopSelf();
      return START_NOT_STICKY;
    }
    // A missing extra gives null here, which falls back to the same default text below.
    String name = intent == null ? "Voice channel" : intent.getStringExtra("channel");
    // Request codes 0 and 1 keep the open and stop PendingIntents distinct; FLAG_UPDATE_CURRENT
    // refreshes an existing one in place.
    PendingIntent open = PendingIntent.getActivity(this, 0,
        new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    PendingIntent stop = PendingIntent.getService(this, 1,
        new Intent(this, CallService.class).setAction(ACTION_STOP),
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    Notification notification = new Notification.Builder(this, "daltenor_call")
        .setSmallIcon(android.R.drawable.stat_sys_speakerphone)
        .setContentTitle("Daltenor voice connected")
        .setContentText(name != null ? name : "Voice channel")
        .setOngoing(true)
        .setContentIntent(open)
        .addAction(new Notification.Action.Builder(null, "Leave", stop).build())
        .build();
    // A service started through startForegroundService must reach startForeground soon after it
    // starts.
    startForeground(NOTIFICATION_ID, notification);
    return START_NOT_STICKY;
  }

  @Override public IBinder onBind(Intent intent) { return null; }

  @Override public void onDestroy() {
    VoiceSession session = voice;
    voice = null;
    voiceChannelName = null;
    voiceChannelId = null;
    if (session != null) session.close();
    super.onDestroy();
  }
}
