/*
 * Runs the app as the owner of a server named Guild, with bob as a second member. Each settings
 * screen is reached by opening the server, tapping its name and picking an item from the dialog.
 * Each test checks the UI result. Where membership, invites or names change, it confirms the
 * change through calls to the server made by bob or by a third identity.
 */
package app.daltenor.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.ViewGroup;
import org.junit.Test;

/** Members, roles, moderation, invites and the display name in a server the app's user owns. */
public class MembersTest extends AppTest {
  final byte[] bob = NativeCore.generateIdentity();
  /**
   * Set by openSettings and read later when a test rejoins bob or reads members and channels.
   */
  String server;

  MainActivity openSettings(String item) throws Exception {
    server = newServer(me(), "Guild");
    join(bob, server, "Bob");
    MainActivity activity = signedIn("Ada");
    // The first Guild tap opens the server, and the second taps its name on the opened screen,
    // which brings up the settings list.
    click(() -> root(activity), "Guild");
    click(() -> root(activity), "Guild");
    choose(item);
    return activity;
  }

  /**
   * Returns bob's row text, or null once no visible text starts with Bob.
   */
  String bobsRow(MainActivity activity) { return texts(root(activity)).stream().filter(t -> t.startsWith("Bob")).findFirst().orElse(null); }

  @Test public void membersShowCountAndRowsWithoutActionsOnOwnRow() throws Exception {
    MainActivity activity = openSettings("Members");
    settle(() -> shows(root(activity), "2 members · 2 online"));
    // The owner's row holds only its label, while bob's row holds four children: the label plus
    // Make admin, Moderate and Message.
    assertEquals(1, ((ViewGroup) find(root(activity), "Owner · owner · online").getParent()).getChildCount());
    assertEquals(4, ((ViewGroup) find(root(activity), "Bob · member · online").getParent()).getChildCount());
  }

  /** A list that comes back after going back to Servers stays off that screen. */
  @Test public void listsAnsweredAfterGoingBackStayOffServers() throws Exception {
    MainActivity activity = openSettings("Members");
    // Goes back to Servers from each list, then reopens the next list. null ends the loop after
    // the third return to Servers.
    for (String next : new String[] {"Manage invites", "Manage bans", null}) {
      find(root(activity), "‹").performClick();
      settle(() -> shows(root(activity), "Guild\nowner"));
      // Member rows contain " · " and ban rows contain "banned", so neither may show on Servers
      // once a late answer arrives.
      assertFalse(shows(root(activity), " · ") || shows(root(activity), "banned"));
      if (next == null) return;
      reopen(activity, "Guild\nowner", "Guild");
      choose(next);
    }
  }

  @Test public void makeAndRemoveAdmin() throws Exception {
    MainActivity activity = openSettings("Members");
    click(() -> root(activity), "Make admin");
    settle(() -> shows(root(activity), "Bob · admin"));
    click(() -> root(activity), "Remove admin");
    settle(() -> shows(root(activity), "Bob · member"));
  }

  @Test public void kick() throws Exception {
    MainActivity activity = openSettings("Members");
    click(() -> root(activity), "Moderate");
    choose("Kick from server");
    positive();
    awaitToast("Bob kicked");
    // The count falls to 1 and bob's row is gone. The rejoin that follows shows that a kick does
    // not block joining again.
    settle(() -> shows(root(activity), "1 members") && bobsRow(activity) == null);
    join(bob, server, "Bob");
  }

  @Test public void banThenUnban() throws Exception {
    MainActivity activity = openSettings("Members");
    click(() -> root(activity), "Moderate");
    choose("Ban from server");
    positive();
    awaitToast("Bob banned");
    // join must throw IOException while bob is banned; reaching the throw means the server
    // accepted him.
    try { join(bob, server, "Bob"); throw new AssertionError("joined while banned"); } catch (java.io.IOException expected) {}
    reopen(activity, "Guild\nowner", "Guild");
    choose("Manage bans");
    click(() -> root(activity), "Bob · Unban");
    positive();
    awaitToast("Bob unbanned");
    settle(() -> shows(root(activity), "No one is banned from this server."));
    join(bob, server, "Bob");
  }

  @Test public void createListAndRevokeInvites() throws Exception {
    MainActivity activity = openSettings("Create invite");
    settle(() -> "Invite ready".equals(shadowOf((AlertDialog) dialog()).getTitle().toString()));
    // The invite link is the first line of the dialog message, ahead of the expiry notice.
    String link = shadowOf((AlertDialog) dialog()).getMessage().toString().split("\n")[0];
    dialog().dismiss();
    click(() -> root(activity), "Guild");
    choose("Manage invites");
    // Two active invites are expected: the one made with the server and the one just created.
    settle(() -> texts(root(activity)).stream().filter(t -> t.startsWith("Active · expires")).count() == 2);
    click(() -> root(activity), "Active");
    positive();
    awaitToast("Invite revoked");
    settle(() -> find(root(activity), "Revoked · expires") != null);
    // A revoked invite stays listed, but its row is disabled.
    assertFalse(find(root(activity), "Revoked · expires").isEnabled());
    byte[] carol = NativeCore.generateIdentity();
    // The failing join shows that the revoked row was the invite made with the server, while the
    // link created in this test still lets carol in.
    try { join(carol, server, "Carol"); throw new AssertionError("joined with a revoked invite"); } catch (java.io.IOException expected) {}
    call(carol, "POST", "/api/v1/servers/join", "{\"invite\":\"" + link.substring(16) + "\",\"display_name\":\"Carol\"}");
  }

  @Test public void changeDisplayNameChecksItAndShowsOnNextMessage() throws Exception {
    MainActivity activity = openSettings("Change my display name");
    answer("");
    // An empty name is refused with a toast that names the 48-character limit.
    assertEquals("Enter a name up to 48 characters", toast());
    click(() -> root(activity), "Guild");
    choose("Change my display name");
    answer("Ada L.");
    awaitToast("Display name updated");
    String general = newChannel(me(), server, "general", "text");
    post(me(), general, "signed");
    // Both the sender_name of the new message and bob's view of the member list carry the new
    // name.
    assertTrue(call(bob, "GET", "/api/v1/channels/" + general + "/messages?limit=5", null).contains("\"sender_name\":\"Ada L.\""));
    assertTrue(call(bob, "GET", "/api/v1/servers/" + field(server, "id") + "/members", null).contains("Ada L."));
  }

  @Test public void messageOnMemberOpensDirectMessage() throws Exception {
    MainActivity activity = openSettings("Members");
    click(() -> root(activity), "Message");
    settle(() -> "Bob".equals(title(activity)) && shows(root(activity), "Direct message"));
  }
}
