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
  static MessengerServer server;
  static Path downloads;
  private final List<ActivityController<MainActivity>> started = new ArrayList<>();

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
    prefs().edit().putString("display_name", name).putString("server_url", serverUrl()).commit();
    return launch();
  }

  MainActivity launch() {
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    started.add(controller);
    return controller.get();
  }

  void restart(MainActivity activity) {
    for (ActivityController<MainActivity> c : started) if (c.get() == activity) c.pause().stop().destroy();
  }

  @After public void destroyActivities() {
    for (ActivityController<MainActivity> c : started) if (!c.get().isDestroyed()) c.pause().stop().destroy();
  }

  /** Runs the main looper until the condition holds. */
  static void settle(BooleanSupplier condition) {
    long deadline = System.currentTimeMillis() + 15_000;
    while (true) {
      shadowOf(Looper.getMainLooper()).idle();
      if (condition.getAsBoolean()) return;
      assertTrue("timed out waiting", System.currentTimeMillis() < deadline);
      try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
    }
  }

  static View root(MainActivity activity) { return activity.getWindow().getDecorView(); }

  static View dialogRoot() { return ShadowDialog.getLatestDialog().getWindow().getDecorView(); }

  static List<String> texts(View view) {
    List<String> out = new ArrayList<>();
    if (view.getVisibility() != View.VISIBLE) return out;
    if (view instanceof TextView) out.add(((TextView) view).getText().toString());
    if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
    return out;
  }

  static boolean shows(View root, String text) {
    return texts(root).stream().anyMatch(t -> t.contains(text));
  }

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
    settle(() -> find(root.get(), text) != null);
    find(root.get(), text).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  static String title(MainActivity activity) {
    return texts(root(activity)).get(1);
  }

  static String toast() { return ShadowToast.getTextOfLatestToast(); }

  static void awaitToast(String text) { settle(() -> text.equals(toast())); }

  static Dialog dialog() { return ShadowDialog.getLatestDialog(); }

  /** A second person, speaking to the server directly through the native client. */
  static String call(byte[] identity, String method, String path, String body) throws Exception {
    return new String(NativeCore.httpRequest(serverUrl(), identity, method, path,
        body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8), "application/json", true), StandardCharsets.UTF_8);
  }
}
