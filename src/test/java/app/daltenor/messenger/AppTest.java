/*
 * Shared base for the Robolectric tests of MainActivity. It starts one MessengerServer lazily for
 * the whole run and launches activities from saved preferences. It also lets a second identity
 * call the server directly through NativeCore. Tests drive the UI by searching visible view texts,
 * and every wait goes through settle, which idles the main looper and polls a condition for up to
 * 15 seconds. Activities that a test starts are recorded in started, so the After hook can tear
 * them down. device() installs a pass-through Opus codec and a microphone that plays a tone before
 * each test.
 */
package app.daltenor.messenger;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import stubs.server.MessengerServer;

/** Runs MainActivity against the messenger server stand-in; one server for the whole run. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
  /**
   * Static, so every test class and every test share the one server. serverUrl creates it on first
   * use.
   */
  static MessengerServer server;
  static Path downloads;
  /**
   * Every controller this test instance launched, in launch order. restart and destroyActivities
   * find activities here.
   */
  private final List<ActivityController<MainActivity>> started = new ArrayList<>();

  /**
   * synchronized, so two callers can't both see null and start two servers. downloads is created
   * together with the server, and ServerTest later writes android/update.json under it.
   */
  static synchronized String serverUrl() throws Exception {
    if (server == null) {
      downloads = java.nio.file.Files.createTempDirectory("downloads");
      server = MessengerServer.start(0, downloads, 3600);
    }
    return "https://localhost:" + server.port();
  }

  SharedPreferences prefs() {
    return RuntimeEnvironment.getApplication().getSharedPreferences("daltenor", 0);
  }

  /** Starts the app as a person who has passed Welcome with this name. */
  MainActivity signedIn(String name) throws Exception {
    // commit is synchronous, so both values are stored before launch builds the activity that
    // reads them.
    prefs().edit().putString("display_name", name).putString("server_url", serverUrl()).commit();
    return launch();
  }

  MainActivity launch() {
    // setup takes the activity through create, start, resume and visible, so its first screen
    // exists when this returns.
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    started.add(controller);
    return controller.get();
  }

  void restart(MainActivity activity) {
    // Matches the controller by object identity and runs the same pause, stop and destroy that
    // destroyActivities later skips, because isDestroyed is then true.
    for (ActivityController<MainActivity> c : started) if (c.get() == activity) c.pause().stop().destroy();
  }

  /** The device's part: a pass-through codec for audio/opus and a microphone that hears a tone. */
  static final byte[] TONE = new byte[1920];
  static {
    // Builds 960 16-bit samples of a 1000 Hz sine at 48000 samples per second, which is 20 ms of
    // audio in 1920 bytes. Each sample is stored low byte first, and the amplitude of 8000 keeps
    // it inside the short range.
    for (int i = 0; i < 960; i++) {
      short sample = (short) (8000 * Math.sin(2 * Math.PI * 1000 * i / 48000.0));
      TONE[2 * i] = (byte) sample;
      TONE[2 * i + 1] = (byte) (sample >> 8);
    }
  }

  /**
   * Runs before every test, so each test starts with the encoder, the decoder and the microphone
   * source in place.
   */
  @org.junit.Before public void device() {
    // The codec config copies each input buffer unchanged into the output, so "encoded" audio is
    // the raw PCM.
    org.robolectric.shadows.ShadowMediaCodec.CodecConfig passThrough =
        new org.robolectric.shadows.ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in));
    org.robolectric.shadows.ShadowMediaCodec.addEncoder(android.media.MediaFormat.MIMETYPE_AUDIO_OPUS, passThrough);
    org.robolectric.shadows.ShadowMediaCodec.addDecoder(android.media.MediaFormat.MIMETYPE_AUDIO_OPUS, passThrough);
    org.robolectric.shadows.ShadowAudioRecord.setSourceProvider(record -> new org.robolectric.shadows.ShadowAudioRecord.AudioRecordSource() {
      @Override public int readInByteArray(byte[] buffer, int offset, int length, boolean blocking) {
        // The sleep paces reads at one 20 ms chunk per call, matching the tone's length, so a
        // recording loop runs at about real time. On interrupt it restores the flag and reports 0
        // bytes read.
        try { Thread.sleep(20); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return 0; }
        // Each read returns at most one tone, 1920 bytes from the start of TONE, even when the
        // caller asks for more.
        int read = Math.min(length, TONE.length);
        System.arraycopy(TONE, 0, buffer, offset, read);
        return read;
      }
    });
  }

  /** Builds CallService from each intent the app started it with, as Android would. */
  static void runServices() {
    org.robolectric.shadows.ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
    // Drains the queue of started-service intents. Each intent gets its own CallService, which is
    // created and then given onStartCommand with flags 0 and start id 1.
    for (android.content.Intent intent; (intent = app.getNextStartedService()) != null; )
      Robolectric.buildService(CallService.class, intent).create().startCommand(0, 1);
  }

  @After public void destroyActivities() throws Exception {
    // Leaves any voice session and waits up to 5 seconds for it to close, so a call does not carry
    // over into the next test. The session is read before leave so that it can still be awaited
    // afterwards.
    if (CallService.voice() != null) {
      VoiceSession voice = CallService.voice();
      CallService.leave(RuntimeEnvironment.getApplication());
      voice.awaitClosed(5, java.util.concurrent.TimeUnit.SECONDS);
    }
    for (ActivityController<MainActivity> c : started) {
      // Activities already torn down by restart are skipped here.
      if (!c.get().isDestroyed()) c.pause().stop().destroy();
      // Requests still in flight finish later; what they hand to the UI thread must not reach
      // the next test's looper.
      org.robolectric.util.ReflectionHelpers.setField(android.app.Activity.class, c.get(), "mHandler",
          new android.os.Handler(Looper.getMainLooper()) {
            // Dropping every message discards posts with or without a delay, instead of queueing
            // them.
            @Override public boolean sendMessageAtTime(android.os.Message message, long when) { return false; }
          });
    }
  }

  /** Runs the main looper until the condition holds. */
  static void settle(BooleanSupplier condition) {
    // The deadline is wall-clock time because the condition is only checked after each manual
    // idle. The failure message includes the latest toast to show what the app last reported.
    long deadline = System.currentTimeMillis() + 15_000;
    while (true) {
      shadowOf(Looper.getMainLooper()).idle();
      if (condition.getAsBoolean()) return;
      assertTrue("timed out waiting; last toast: " + toast(), System.currentTimeMillis() < deadline);
      // The 20 ms pause gives work running off the main thread time to post its results before the
      // next idle.
      try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
    }
  }

  static View root(MainActivity activity) { return activity.getWindow().getDecorView(); }

  static View dialogRoot() { return ShadowDialog.getLatestDialog().getWindow().getDecorView(); }

  static List<String> texts(View view) {
    List<String> out = new ArrayList<>();
    // An invisible or gone view hides its whole subtree, so hidden text never counts for shows or
    // title.
    if (view.getVisibility() != View.VISIBLE) return out;
    if (view instanceof TextView) out.add(((TextView) view).getText().toString());
    // Collects texts depth-first in child order, and title depends on that order.
    if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
    return out;
  }

  static boolean shows(View root, String text) {
    return texts(root).stream().anyMatch(t -> t.contains(text));
  }

  /**
   * Returns the first visible TextView, depth-first, whose text contains text, or an EditText
   * whose hint contains it. Returns null when there is no match.
   */
  static <T extends View> T find(View view, String text) {
    if (view instanceof TextView && view.getVisibility() == View.VISIBLE && (((TextView) view).getText().toString().contains(text)
        || view instanceof android.widget.EditText && String.valueOf(((TextView) view).getHint()).contains(text))) {
      @SuppressWarnings("unchecked") T found = (T) view;
      return found;
    }
    if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
      T found = find(((ViewGroup) view).getChildAt(i), text);
      if (found != null) return found;
    }
    return null;
  }

  /** Waits for a view showing text under root, then clicks it. */
  static void click(java.util.function.Supplier<View> root, String text) {
    // The view is looked up again after settle because the tree may be rebuilt between the check
    // and the click. root is a Supplier for the same reason, for example a dialog's root.
    settle(() -> find(root.get(), text) != null);
    find(root.get(), text).performClick();
    // Idles once more, so the click's immediate effects are on screen before the caller goes on.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Goes back to Servers, which reloads them, then taps through the given rows. */
  static void reopen(MainActivity activity, String... rows) {
    // ‹ is the back control that the tests use to leave a screen. Each row click then waits for
    // its row to appear.
    click(() -> root(activity), "‹");
    for (String row : rows) click(() -> root(activity), row);
  }

  static String title(MainActivity activity) {
    // Index 1 is the screen title in the app's top bar as it is laid out. Another visible text
    // placed before it would shift this index.
    return texts(root(activity)).get(1);
  }

  static String toast() { return ShadowToast.getTextOfLatestToast(); }

  static void awaitToast(String text) { settle(() -> text.equals(toast())); }

  static Dialog dialog() { return ShadowDialog.getLatestDialog(); }

  /** The app's identity, made here before the app's first start when it has none yet. */
  byte[] me() {
    // Creates and stores a seed only when none exists yet. It is written as URL-safe Base64 with
    // no padding or line breaks under identity_seed, where the launched app finds the same
    // identity.
    if (!prefs().contains("identity_seed")) prefs().edit().putString("identity_seed", android.util.Base64.encodeToString(
        NativeCore.generateIdentity(), android.util.Base64.URL_SAFE | android.util.Base64.NO_PADDING | android.util.Base64.NO_WRAP)).commit();
    // Decoding with URL_SAFE alone accepts the unpadded form written above.
    return android.util.Base64.decode(prefs().getString("identity_seed", ""), android.util.Base64.URL_SAFE);
  }

  static String field(String json, String key) throws Exception { return new org.json.JSONObject(json).getString(key); }

  static String newServer(byte[] owner, String name) throws Exception {
    // Returns the server's whole JSON; callers read id and invite_url from it.
    return call(owner, "POST", "/api/v1/servers", "{\"name\":\"" + name + "\",\"display_name\":\"Owner\"}");
  }

  static String newChannel(byte[] owner, String server, String name, String kind) throws Exception {
    return field(call(owner, "POST", "/api/v1/servers/" + field(server, "id") + "/channels",
        "{\"name\":\"" + name + "\",\"kind\":\"" + kind + "\"}"), "id");
  }

  static void join(byte[] who, String server, String name) throws Exception {
    call(who, "POST", "/api/v1/servers/join", "{\"invite\":\"" + field(server, "invite_url").substring(16) + "\",\"display_name\":\"" + name + "\"}");
  }

  static void post(byte[] who, String channel, String text) throws Exception {
    call(who, "POST", "/api/v1/channels/" + channel + "/messages", "{\"content\":\"" + text + "\"}");
  }

  /** Waits for the latest dialog to offer this item, then picks it. */
  static void choose(String item) {
    settle(() -> items().contains(item));
    // The index is looked up again after settle because the list may change. clickOnItem then
    // needs an idle for the dialog's listener to run.
    shadowOf((android.app.AlertDialog) dialog()).clickOnItem(items().indexOf(item));
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static List<CharSequence> items() {
    // Any runtime failure, such as no latest dialog or a dialog that is not an AlertDialog, counts
    // as no items, so choose keeps waiting.
    try { return java.util.Arrays.asList(shadowOf((android.app.AlertDialog) dialog()).getItems()); } catch (RuntimeException none) { return List.of(); }
  }

  /** Types into the latest dialog's inputs in order, then presses its positive button. */
  static void answer(String... inputs) {
    List<android.widget.EditText> fields = new ArrayList<>();
    collect(dialogRoot(), fields);
    // Fills EditTexts in depth-first order. With fewer inputs than fields the rest are left as
    // they are; with more inputs than fields, get throws IndexOutOfBoundsException.
    for (int i = 0; i < inputs.length; i++) fields.get(i).setText(inputs[i]);
    positive();
  }

  static void positive() {
    ((android.app.AlertDialog) dialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static void collect(View view, List<android.widget.EditText> out) {
    if (view instanceof android.widget.EditText) out.add((android.widget.EditText) view);
    if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
  }

  /** A second person, speaking to the server directly through the native client. */
  static String call(byte[] identity, String method, String path, String body) throws Exception {
    // A null body is sent as an empty byte array, and every request names application/json, even a
    // GET or DELETE with no body. The response bytes are read as UTF-8.
    return new String(NativeCore.httpRequest(serverUrl(), identity, method, path,
        body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8), "application/json", true), StandardCharsets.UTF_8);
  }
}
