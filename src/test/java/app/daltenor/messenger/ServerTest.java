/*
 * Drives the main screens of the app against the shared server. It covers the server list,
 * creating and joining servers, channels and their unread counts, sending text with retry, channel
 * and server settings, the connection and update checks in Settings, and back navigation. bob is a
 * second identity that creates servers and posts through direct calls. Tests wait on the UI with
 * settle before asserting.
 */
package app.daltenor.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

/** Servers, channels, text messages, settings and navigation against the server stand-in. */
public class ServerTest extends AppTest {
  final byte[] bob = NativeCore.generateIdentity();

  @Test public void serverListShowsEmptyTextThenServers() throws Exception {
    MainActivity activity = signedIn("Ada");
    settle(() -> shows(root(activity), "No servers yet. Join a friend's server or create one."));
    newServer(me(), "Garden");
    // Tapping back on Servers reloads the list, which picks up the server created outside the app.
    click(() -> root(activity), "‹");
    // A server row shows the name and the user's role on two lines.
    settle(() -> shows(root(activity), "Garden\nowner"));
  }

  @Test public void createServerShowsInviteAndRow() throws Exception {
    MainActivity activity = signedIn("Ada");
    click(() -> root(activity), "Create server");
    answer("Book club", "Ada");
    settle(() -> "Invite ready".equals(shadowOf((AlertDialog) dialog()).getTitle().toString()));
    // The invite dialog's message is the link, a blank line and then the expiry notice.
    assertTrue(shadowOf((AlertDialog) dialog()).getMessage().toString().matches("daltenor://join/\\S+\n\nExpires in 48 hours."));
    settle(() -> shows(root(activity), "Book club\nowner"));
  }

  @Test public void joinWithLinkOrCodeAndRejectUnknownCode() throws Exception {
    String first = newServer(bob, "Chess"), second = newServer(bob, "Choir");
    MainActivity activity = signedIn("Ada");
    click(() -> root(activity), "Join server");
    answer(field(first, "invite_url"), "Ada");
    awaitToast("Server joined");
    click(() -> root(activity), "Join server");
    answer(field(second, "invite_url").substring("daltenor://join/".length()), "Ada");
    settle(() -> shows(root(activity), "Choir\nmember") && shows(root(activity), "Chess\nmember"));
    click(() -> root(activity), "Join server");
    answer("nonsense", "Ada");
    // An unknown code gets the same toast the app shows when the connection fails.
    awaitToast("Could not reach Daltenor. Check your connection and try again.");
  }

  @Test public void channelsShowUnreadCountsAndLastServerReopens() throws Exception {
    String server = newServer(bob, "Studio");
    String general = newChannel(bob, server, "general", "text");
    MainActivity activity = signedIn("Ada");
    join(me(), server, "Ada");
    post(bob, general, "one");
    post(bob, general, "two");
    reopen(activity, "Studio");
    // Two unread messages show as a bullet and a count after the channel name.
    settle(() -> shows(root(activity), "# general  • 2"));
    restart(activity);
    MainActivity again = launch();
    // After the old activity is destroyed, a new launch opens directly into the last server,
    // Studio.
    settle(() -> "Studio".equals(title(again)) && shows(root(again), "# general"));
  }

  @Test public void textChannelHistorySendingLongPollAndRetry() throws Exception {
    String server = newServer(bob, "Club");
    String general = newChannel(bob, server, "general", "text");
    MainActivity activity = signedIn("Ada");
    join(me(), server, "Ada");
    reopen(activity, "Club", "# general");
    settle(() -> shows(root(activity), "No messages yet. Say hello."));
    send(activity, "hi there");
    // Checked without settle: the message shows at once with Sending… before the server answers.
    assertTrue(shows(root(activity), "Ada  ·  Sending…"));
    settle(() -> !shows(root(activity), "Sending…") && shows(root(activity), "hi there"));
    post(bob, general, "from bob");
    settle(() -> shows(root(activity), "from bob"));
    // The sent text appears exactly once, so the pending copy and the server's copy are never both
    // shown.
    assertEquals(1, texts(root(activity)).stream().filter("hi there"::equals).count());

    // Removing the app's user from the server makes the next send fail.
    call(bob, "DELETE", "/api/v1/servers/" + field(server, "id") + "/members/" + NativeCore.publicKey(me()), null);
    send(activity, "lost");
    settle(() -> shows(root(activity), "Ada  ·  Not sent — tap to retry"));
    join(me(), server, "Ada");
    ((View) find(root(activity), "Not sent").getParent()).performClick();
    settle(() -> !shows(root(activity), "Not sent") && !shows(root(activity), "Sending…") && shows(root(activity), "lost"));
    assertTrue(call(bob, "GET", "/api/v1/channels/" + general + "/messages?limit=10", null).contains("\"lost\""));
  }

  private static void send(MainActivity activity, String text) {
    ((EditText) find(root(activity), "Message #")).setText(text);
    find(root(activity), "Send").performClick();
  }

  @Test public void recentChannelIsKeptCurrentInTheBackground() throws Exception {
    String server = newServer(bob, "Cafe");
    String general = newChannel(bob, server, "general", "text");
    MainActivity activity = signedIn("Ada");
    join(me(), server, "Ada");
    reopen(activity, "Cafe", "# general");
    settle(() -> shows(root(activity), "No messages yet. Say hello."));
    click(() -> root(activity), "‹");
    post(bob, general, "while away");
    // Waits on the channel_messages_ preference, where the app stores background updates for the
    // recent channel.
    settle(() -> prefs().getString("channel_messages_" + general, "").contains("while away"));
    find(root(activity), "# general").performClick();
    // No settle: the message must already be on screen from the stored copy when the channel
    // opens.
    assertTrue(shows(root(activity), "while away"));
  }

  @Test public void createChannelChecksItsName() throws Exception {
    newServer(me(), "Lab");
    MainActivity activity = signedIn("Ada");
    click(() -> root(activity), "Lab");
    click(() -> root(activity), "Lab");
    choose("Create channel");
    answer("");
    // An empty name puts an error on the field and leaves the dialog open, so the second answer
    // goes to the same dialog.
    assertEquals("Enter a name up to 64 characters", ((EditText) find(dialogRoot(), "Channel name")).getError().toString());
    answer("news");
    settle(() -> shows(root(activity), "# news"));
  }

  @Test public void longPressRenamesAndDeletesChannel() throws Exception {
    String server = newServer(me(), "Lab");
    newChannel(me(), server, "old", "text");
    MainActivity activity = signedIn("Ada");
    click(() -> root(activity), "Lab");
    settle(() -> find(root(activity), "# old") != null);
    // The channel's rename and delete actions open on a long press of its row.
    find(root(activity), "# old").performLongClick();
    choose("Rename channel");
    answer("fresh");
    awaitToast("Channel renamed");
    settle(() -> find(root(activity), "# fresh") != null);
    find(root(activity), "# fresh").performLongClick();
    choose("Delete channel");
    positive();
    awaitToast("Channel deleted");
    settle(() -> shows(root(activity), "No channels yet."));
  }

  @Test public void renameServer() throws Exception {
    newServer(me(), "Lab");
    MainActivity activity = signedIn("Ada");
    click(() -> root(activity), "Lab");
    click(() -> root(activity), "Lab");
    choose("Rename server");
    answer("Workshop");
    awaitToast("Server renamed");
    assertEquals("Workshop", title(activity));
  }

  @Test public void ownerDeletesAndMemberLeaves() throws Exception {
    newServer(me(), "Mine");
    String theirs = newServer(bob, "Theirs");
    MainActivity activity = signedIn("Ada");
    join(me(), theirs, "Ada");
    click(() -> root(activity), "Mine\nowner");
    click(() -> root(activity), "Mine");
    choose("Delete server");
    positive();
    awaitToast("Server deleted");
    click(() -> root(activity), "Theirs\nmember");
    click(() -> root(activity), "Theirs");
    choose("Leave server");
    positive();
    awaitToast("Server left");
    settle(() -> shows(root(activity), "No servers yet."));
    assertFalse(call(bob, "GET", "/api/v1/servers/" + field(theirs, "id") + "/members", null).contains("Ada"));
  }

  @Test public void settingsTestConnectionAndUpdates() throws Exception {
    MainActivity activity = signedIn("Ada");
    Path update = downloads.resolve("android/update.json");
    Files.createDirectories(update.getParent());
    try {
      // Back reloads Servers, and Settings opens before the list comes back.
      find(root(activity), "‹").performClick();
      find(root(activity), "⚙").performClick();
      click(() -> root(activity), "Test connection");
      awaitToast("Server is reachable");
      // Servers must not appear over Settings even after the reload started by the back tap has
      // answered.
      assertFalse(shows(root(activity), "No servers yet"));
      // The server serves this file as its update description; with version_code 35 the app
      // reports that it is up to date.
      Files.writeString(update, "{\"version_code\":35,\"version_name\":\"0.4.11\",\"download_url\":\"/download/android/daltenor.apk\"}");
      click(() -> root(activity), "Check for updates");
      awaitToast("Daltenor is up to date");
      // Raising version_code to 36 makes the app offer the update.
      Files.writeString(update, "{\"version_code\":36,\"version_name\":\"0.5.0\",\"download_url\":\"/download/android/daltenor.apk\"}");
      // The update is accepted twice. Without install permission the app opens the unknown-sources
      // settings, checked below; with permission it queues the download.
      for (boolean allowed : new boolean[] {false, true}) {
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(allowed);
        click(() -> root(activity), "Check for updates");
        settle(() -> dialog() != null && "Update available".equals(shadowOf((AlertDialog) dialog()).getTitle().toString()) && dialog().isShowing());
        positive();
      }
      assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).getNextStartedActivity().getAction());
      DownloadManager manager = (DownloadManager) activity.getSystemService(DownloadManager.class);
      // updateDownloadId is read by reflection to find the queued request. Its URI is the server
      // URL joined with download_url.
      DownloadManager.Request request = shadowOf(manager).getRequest(ReflectionHelpers.getField(activity, "updateDownloadId"));
      assertEquals(serverUrl() + "/download/android/daltenor.apk", shadowOf(request).getUri().toString());
    } finally {
      Files.deleteIfExists(update);
    }
  }

  @Test public void backGoesFromChannelToServerToServers() throws Exception {
    String server = newServer(me(), "Home");
    newChannel(me(), server, "general", "text");
    MainActivity activity = signedIn("Ada");
    click(() -> root(activity), "Home");
    click(() -> root(activity), "# general");
    assertEquals("# general", title(activity));
    click(() -> root(activity), "‹");
    assertEquals("Home", title(activity));
    click(() -> root(activity), "‹");
    // Back from a server lands on the top screen, whose title is Daltenor.
    assertEquals("Daltenor", title(activity));
  }
}
