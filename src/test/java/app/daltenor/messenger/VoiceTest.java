package app.daltenor.messenger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.pm.PackageManager;
import android.media.AudioTrack;
import android.widget.SeekBar;
import android.widget.TextView;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;

/** Voice presence, joining, the call service, muting, leaving and reconnecting. */
public class VoiceTest extends AppTest {
  static final String CONNECTED = "Connected · end-to-end encrypted";
  final byte[] bob = NativeCore.generateIdentity();
  String lounge, hall;

  MainActivity openHall(boolean granted) throws Exception {
    hall = newServer(me(), "Hall");
    lounge = newChannel(me(), hall, "lounge", "voice");
    join(bob, hall, "Bob");
    if (granted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    MainActivity activity = signedIn("Ada");
    click(() -> root(activity), "Hall");
    return activity;
  }

  /** Joins from the voice sheet and waits for the call; returns the sheet's status line. */
  static TextView joinCall(MainActivity activity) {
    click(() -> root(activity), "◉ lounge");
    return joinFromSheet(activity);
  }

  static TextView joinFromSheet(MainActivity activity) {
    settle(() -> find(dialogRoot(), "Join call") != null);
    TextView state = find(dialogRoot(), "Ready to join");
    click(AppTest::dialogRoot, "Join call");
    runServices();
    settle(() -> CONNECTED.equals(state.getText().toString()) && shows(root(activity), "In call · lounge"));
    return state;
  }

  String presence() throws Exception { return call(bob, "GET", "/api/v1/channels/" + lounge + "/voice", null); }

  VoiceSession joins(byte[] who, List<byte[]> heard) {
    VoiceSession session = VoiceSession.create(serverUrlUnchecked(), lounge, who, (method, path, body) -> call(who, method, path, body), status -> {});
    listen(session, heard);
    session.start();
    return session;
  }

  static void listen(VoiceSession session, List<byte[]> heard) {
    ShadowAudioTrack.addAudioDataListener((AudioTrack track, byte[] data, android.media.AudioFormat format) -> {
      if (track == ReflectionHelpers.getField(session, "player")) heard.add(data);
    });
  }

  static String serverUrlUnchecked() {
    try { return serverUrl(); } catch (Exception e) { throw new AssertionError(e); }
  }

  @Test public void voiceRowShowsWhoIsInVoiceAndFollowsChanges() throws Exception {
    MainActivity activity = openHall(false);
    settle(() -> shows(root(activity), "No one in voice"));
    call(bob, "POST", "/api/v1/channels/" + lounge + "/voice", null);
    settle(() -> shows(root(activity), "●  Bob"));
    call(bob, "PATCH", "/api/v1/channels/" + lounge + "/voice", "{\"muted\":true,\"deafened\":false}");
    settle(() -> shows(root(activity), "●  Bob · muted"));
  }

  @Test public void joinAsksForTheMicrophoneThenConnects() throws Exception {
    MainActivity activity = openHall(false);
    click(() -> root(activity), "◉ lounge");
    click(AppTest::dialogRoot, "Join call");
    assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    activity.onRequestPermissionsResult(41, new String[] {Manifest.permission.RECORD_AUDIO}, new int[] {PackageManager.PERMISSION_GRANTED});
    joinFromSheet(activity);
    assertTrue(presence().contains("\"display_name\":\"Owner\""));
  }

  @Test public void twoParticipantsHearEachOtherThroughTheRelay() throws Exception {
    MainActivity activity = openHall(true);
    joinCall(activity);
    List<byte[]> heard = new CopyOnWriteArrayList<>();
    VoiceSession bobs = joins(bob, heard);
    try {
      settle(() -> bobs.isRunning() && heard.size() > 3);
      assertArrayEquals(TONE, heard.get(heard.size() - 1));
      settle(() -> shows(root(activity), "●  Bob") && shows(root(activity), "●  Owner"));
    } finally {
      bobs.close();
    }
  }

  /** Two people speaking at once reach a listener as fast as they speak, not one frame a poll. */
  @Test public void twoSpeakersAtOnceAreHeardInFull() throws Exception {
    MainActivity activity = openHall(true);
    joinCall(activity);
    List<byte[]> heard = new CopyOnWriteArrayList<>();
    listen(CallService.voice(), heard);
    byte[] carol = NativeCore.generateIdentity();
    join(carol, hall, "Carol");
    VoiceSession bobs = joins(bob, new CopyOnWriteArrayList<>()), carols = joins(carol, new CopyOnWriteArrayList<>());
    try {
      settle(() -> bobs.isRunning() && carols.isRunning() && heard.size() > 100);
      int before = heard.size();
      Thread.sleep(2000);
      // About 200 frames in 2 s; one frame a 20 ms poll would give 100 at the most.
      assertTrue(heard.size() - before > 120);
    } finally {
      bobs.close();
      carols.close();
    }
  }

  @Test public void frameNotMeantForASessionYieldsNothing() {
    long ada = NativeCore.voiceCreate(NativeCore.generateIdentity(), "c1"), bobs = NativeCore.voiceCreate(bob, "c1");
    long eve = NativeCore.voiceCreate(NativeCore.generateIdentity(), "c1");
    try {
      assertArrayEquals(new byte[] {1}, NativeCore.voiceReceive(bobs, NativeCore.voiceAnnouncement(ada)));
      assertArrayEquals(new byte[] {1}, NativeCore.voiceReceive(ada, NativeCore.voiceAnnouncement(bobs)));
      assertEquals(0, NativeCore.voiceReceive(ada, NativeCore.voiceAnnouncement(bobs)).length);
      byte[] sealed = NativeCore.voiceEncrypt(ada, new byte[] {7, 8, 9});
      byte[] frame = java.util.Arrays.copyOfRange(sealed, 2, sealed.length);
      assertEquals(sealed.length - 2, ((sealed[0] & 0xff) << 8) | (sealed[1] & 0xff));
      assertArrayEquals(new byte[] {2, 7, 8, 9}, NativeCore.voiceReceive(bobs, frame));
      assertEquals(0, NativeCore.voiceReceive(eve, frame).length);
      frame[frame.length - 1] ^= 1;
      assertEquals(0, NativeCore.voiceReceive(bobs, frame).length);
      byte[] forged = NativeCore.voiceAnnouncement(eve);
      forged[40] ^= 1;
      assertEquals(0, NativeCore.voiceReceive(ada, forged).length);
    } finally {
      for (long handle : new long[] {ada, bobs, eve}) NativeCore.voiceDestroy(handle);
    }
  }

  @Test public void connectionGenerationsAndBackoff() {
    long handle = NativeCore.voiceCreate(bob, "c1");
    long first = NativeCore.voiceBeginConnect(handle);
    assertTrue(NativeCore.voiceOpened(handle, first) && NativeCore.voiceIsConnected(handle));
    assertEquals(1, NativeCore.voiceTransportLost(handle, first));
    assertEquals(-1, NativeCore.voiceTransportLost(handle, first));
    long second = NativeCore.voiceBeginConnect(handle);
    assertTrue(!NativeCore.voiceOpened(handle, first) && !NativeCore.voiceIsConnected(handle));
    assertEquals(2, NativeCore.voiceTransportLost(handle, second));
    long delay = 0;
    for (int i = 0; i < 10; i++) delay = NativeCore.voiceTransportLost(handle, NativeCore.voiceBeginConnect(handle));
    assertEquals(30, delay);
    NativeCore.voiceDestroy(handle);
    assertEquals(0, NativeCore.voiceBeginConnect(handle));
  }

  @Test public void muteDeafenAndSensitivity() throws Exception {
    MainActivity activity = openHall(true);
    joinCall(activity);
    List<byte[]> heard = new CopyOnWriteArrayList<>();
    VoiceSession bobs = joins(bob, heard);
    try {
      settle(() -> heard.size() > 3);
      click(() -> root(activity), "In call · lounge");
      click(AppTest::dialogRoot, "Mute microphone");
      settle(() -> presenceHas("\"muted\":true"));
      Thread.sleep(300);
      int count = heard.size();
      Thread.sleep(500);
      assertEquals(count, heard.size());
      click(AppTest::dialogRoot, "Deafen");
      settle(() -> presenceHas("\"deafened\":true"));
      SeekBar slider = (SeekBar) ((android.view.ViewGroup) find(dialogRoot(), "Microphone sensitivity").getParent()).getChildAt(4);
      slider.setProgress(40);
      assertTrue(shows(dialogRoot(), "Microphone sensitivity: -40 dB"));
      assertEquals(-40, CallService.voice().sensitivityDb());
      dialog().dismiss();
      click(() -> root(activity), "In call · lounge");
      assertTrue(shows(dialogRoot(), "Microphone sensitivity: -40 dB") && shows(dialogRoot(), "Unmute microphone"));
    } finally {
      bobs.close();
    }
  }

  boolean presenceHas(String text) {
    try { return presence().contains(text); } catch (Exception e) { throw new AssertionError(e); }
  }

  @Test public void leaveCallAndNotificationLeaveEndTheCall() throws Exception {
    MainActivity activity = openHall(true);
    joinCall(activity);
    VoiceSession first = CallService.voice();
    click(() -> root(activity), "In call · lounge");
    click(AppTest::dialogRoot, "Leave call");
    assertTrue(first.awaitClosed(5, TimeUnit.SECONDS));
    settle(() -> presenceHas("[]") && !shows(root(activity), "In call"));
    joinCall(activity);
    VoiceSession second = CallService.voice();
    NotificationManager notifications = activity.getSystemService(NotificationManager.class);
    Notification notification = shadowOf(notifications).getAllNotifications().get(0);
    assertEquals("lounge", notification.extras.getString(Notification.EXTRA_TEXT));
    assertEquals("Leave", notification.actions[0].title.toString());
    notification.actions[0].actionIntent.send();
    runServices();
    assertNull(CallService.voice());
    assertTrue(second.awaitClosed(5, TimeUnit.SECONDS));
    settle(() -> presenceHas("[]"));
  }

  @Test public void droppedRelayReconnects() throws Exception {
    MainActivity activity = openHall(true);
    TextView state = joinCall(activity);
    server.dropRelays();
    settle(() -> "Connection interrupted · reconnecting…".equals(state.getText().toString()));
    settle(() -> CONNECTED.equals(state.getText().toString()) && shows(root(activity), "In call · lounge"));
  }
}
