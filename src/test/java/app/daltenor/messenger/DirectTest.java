/*
 * Checks direct messages and image attachments end to end. A second identity, bob, creates a
 * server and opens a DM with the app's user through NativeCore, and then the launched app is
 * driven by view text. Images are supplied by answering the app's ACTION_OPEN_DOCUMENT request
 * with a content URI. The Images provider reports whatever MIME type the test set for that URI.
 * One test starts a server of its own so that its attachment shows as expired, and stops it in
 * finally.
 */
package app.daltenor.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.widget.ImageView;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import org.junit.Test;
import org.robolectric.Robolectric;
import stubs.server.MessengerServer;

/** Direct messages and images. */
public class DirectTest extends AppTest {
  /**
   * JUnit builds a new instance for each test, so every test gets a fresh bob.
   */
  final byte[] bob = NativeCore.generateIdentity();

  String dmFromBob() throws Exception {
    // The app's user joins bob's server as Ada before bob opens the DM.
    join(me(), newServer(bob, "Shared"), "Ada");
    String dm = field(call(bob, "POST", "/api/v1/dms", "{\"recipient_key\":\"" + NativeCore.publicKey(me()) + "\"}"), "id");
    // A second request for the same recipient must return the same id, so the DM between two
    // people is reused rather than duplicated.
    assertEquals(dm, field(call(bob, "POST", "/api/v1/dms", "{\"recipient_key\":\"" + NativeCore.publicKey(me()) + "\"}"), "id"));
    return dm;
  }

  void bobSays(String dm, String text) throws Exception {
    call(bob, "POST", "/api/v1/dms/" + dm + "/messages", "{\"content\":\"" + text + "\"}");
  }

  @Test public void dmListShowsUnreadAndServersShowBadge() throws Exception {
    String dm = dmFromBob();
    bobSays(dm, "one");
    bobSays(dm, "two");
    MainActivity activity = signedIn("Ada");
    // The badge is the envelope, two spaces and the unread count: here 2, for the two messages bob
    // sent before launch.
    settle(() -> shows(root(activity), "✉  2"));
    click(() -> root(activity), "✉");
    // Bob's row shows Owner, the display name that newServer gave him in the shared server.
    settle(() -> shows(root(activity), "Owner  • 2"));
  }

  @Test public void dmSendReceiveAndBackgroundCopy() throws Exception {
    String dm = dmFromBob();
    MainActivity activity = signedIn("Ada");
    click(() -> root(activity), "✉");
    click(() -> root(activity), "Owner");
    settle(() -> shows(root(activity), "No messages yet."));
    ((android.widget.EditText) find(root(activity), "Message Owner")).setText("hey");
    click(() -> root(activity), "Send");
    // Polls bob's view of the DM until the app's message arrives. The quotes make it match the
    // JSON string exactly.
    settle(() -> call(bob, dm).contains("\"hey\""));
    bobSays(dm, "yo");
    settle(() -> shows(root(activity), "yo"));
    click(() -> root(activity), "‹");
    bobSays(dm, "later");
    // After the user leaves the conversation, the app keeps copying new messages into the
    // dm_messages_ preference for this DM.
    settle(() -> prefs().getString("dm_messages_" + dm, "").contains("later"));
  }

  private String call(byte[] who, String dm) {
    // Wraps checked exceptions in AssertionError, so this can run inside settle's BooleanSupplier.
    try { return AppTest.call(who, "GET", "/api/v1/dms/" + dm + "/messages?limit=10", null); } catch (Exception e) { throw new AssertionError(e); }
  }

  public static class Images extends ContentProvider {
    /**
     * Static because Robolectric builds the provider itself. pick sets it before setup, so getType
     * reports the picked document's MIME type.
     */
    static String type;
    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return type; }
    /**
     * Only getType matters here; the picked bytes come from the stream registered on the content
     * resolver shadow.
     */
    @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
  }

  /** Taps + and hands back a picked document as Android would. */
  static void pick(MainActivity activity, String type, byte[] bytes) {
    click(() -> root(activity), "+");
    // Takes the intent that the + tap started for a result and checks that it asks for an image
    // document.
    Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.getAction());
    assertEquals("image/*", request.getType());
    Images.type = type;
    // Registers the provider under authority test.images, so the resolver can answer getType for
    // the URI below.
    Robolectric.setupContentProvider(Images.class, "test.images");
    Uri uri = Uri.parse("content://test.images/picked");
    shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(bytes));
    // Delivers RESULT_OK with the URI as data, as a picker returning one file would, and then
    // idles so that the app's result handling runs.
    shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
    shadowOf(android.os.Looper.getMainLooper()).idle();
  }

  static byte[] png() {
    // A 40 by 30 solid red bitmap. Those dimensions are checked later to show that the same image
    // survived the preview, the send and the download.
    Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(Color.RED);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    return out.toByteArray();
  }

  @Test public void imageIsPreviewedSentWithCaptionAndDecoded() throws Exception {
    String server = newServer(bob, "Photos");
    String general = newChannel(bob, server, "general", "text");
    MainActivity activity = signedIn("Ada");
    join(me(), server, "Ada");
    reopen(activity, "Photos", "# general");
    pick(activity, "image/png", png());
    // The caption dialog appears once the image has been read. Its preview must have the picked
    // image's height of 30.
    settle(() -> dialog() != null && find(dialogRoot(), "Add a caption") != null);
    assertEquals(30, findImage(dialogRoot(), "Selected image preview").getDrawable().getIntrinsicHeight());
    answer("look");
    // answer typed the caption look and pressed the positive button, which sends the image with
    // that text.
    settle(() -> findImage(root(activity), "Image attachment") != null);
    assertTrue(shows(root(activity), "look"));
    assertEquals(40, findImage(root(activity), "Image attachment").getDrawable().getIntrinsicWidth());
    String messages = AppTest.call(bob, "GET", "/api/v1/channels/" + general + "/messages?limit=5", null);
    // The channel holds only this message, so index 0 is the one just sent; its attachment id
    // names the stored media.
    String media = new org.json.JSONArray(messages).getJSONObject(0).getJSONObject("attachment").getString("id");
    byte[] bytes = NativeCore.httpRequest(serverUrl(), bob, "GET", "/api/v1/media/" + media, new byte[0], "", true);
    // The downloaded bytes still decode to a bitmap 30 pixels high.
    assertEquals(30, BitmapFactory.decodeByteArray(bytes, 0, bytes.length).getHeight());
  }

  static ImageView findImage(android.view.View view, String description) {
    java.util.ArrayList<android.view.View> found = new java.util.ArrayList<>();
    view.findViewsWithText(found, description, android.view.View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
    // Matches by content description and returns the first hit cast to ImageView, or null when
    // none is found.
    return found.isEmpty() ? null : (ImageView) found.get(0);
  }

  @Test public void documentThatIsNotAnImageIsRefused() throws Exception {
    String server = newServer(me(), "Docs");
    newChannel(me(), server, "general", "text");
    MainActivity activity = signedIn("Ada");
    click(() -> root(activity), "Docs");
    click(() -> root(activity), "# general");
    pick(activity, "text/plain", "notes".getBytes(StandardCharsets.UTF_8));
    // The toast is read right after pick's idle with no settle, so a non-image type is refused
    // without waiting on the server.
    assertEquals("Choose a JPEG, PNG, GIF, or WebP image", toast());
  }

  @Test public void expiredAttachmentShowsImageExpired() throws Exception {
    // A separate server, stopped in finally even when the test fails, so the shared server is not
    // involved.
    MessengerServer shortLived = MessengerServer.start(0, null, 0);
    try {
      String url = "https://localhost:" + shortLived.port();
      String server = new String(NativeCore.httpRequest(url, bob, "POST", "/api/v1/servers",
          "{\"name\":\"Brief\",\"display_name\":\"Bob\"}".getBytes(StandardCharsets.UTF_8), "application/json", true), StandardCharsets.UTF_8);
      String channel = field(new String(NativeCore.httpRequest(url, bob, "POST", "/api/v1/servers/" + field(server, "id") + "/channels",
          "{\"name\":\"general\",\"kind\":\"text\"}".getBytes(StandardCharsets.UTF_8), "application/json", true), StandardCharsets.UTF_8), "id");
      // Uploads the PNG bytes directly as image/png, then posts the returned attachment id in a
      // message with empty content.
      String upload = new String(NativeCore.httpRequest(url, bob, "POST", "/api/v1/channels/" + channel + "/media", png(), "image/png", true), StandardCharsets.UTF_8);
      String media = new org.json.JSONObject(upload).getJSONObject("attachment").getString("id");
      NativeCore.httpRequest(url, bob, "POST", "/api/v1/channels/" + channel + "/messages",
          ("{\"content\":\"\",\"attachment_id\":\"" + media + "\"}").getBytes(StandardCharsets.UTF_8), "application/json", true);
      // The app's user joins with the invite code, which is the link minus its 16-character
      // prefix.
      NativeCore.httpRequest(url, me(), "POST", "/api/v1/servers/join", ("{\"invite\":\"" + field(server, "invite_url").substring(16)
          + "\",\"display_name\":\"Ada\"}").getBytes(StandardCharsets.UTF_8), "application/json", true);
      // Points the app at this server before launch; signedIn would have written the shared
      // server's URL.
      prefs().edit().putString("display_name", "Ada").putString("server_url", url).commit();
      MainActivity activity = launch();
      click(() -> root(activity), "Brief");
      click(() -> root(activity), "# general");
      settle(() -> shows(root(activity), "Image expired"));
    } finally {
      shortLived.stop();
    }
  }
}
