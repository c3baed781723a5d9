package app.daltenor.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.Switch;
import org.junit.Test;

public class StartTest extends AppTest {
  @Test public void firstStartCreatesOneIdentityAndShowsWelcome() {
    MainActivity activity = launch();
    String seed = prefs().getString("identity_seed", null);
    assertNotNull(seed);
    assertEquals(43, NativeCore.publicKey(android.util.Base64.decode(seed, android.util.Base64.URL_SAFE)).length());
    assertEquals("Welcome", title(activity));
    restart(activity);
    launch();
    assertEquals(seed, prefs().getString("identity_seed", null));
  }

  @Test public void welcomeChecksNameAndAddressThenSaves() throws Exception {
    MainActivity activity = launch();
    EditText name = find(root(activity), "Display name"), address = find(root(activity), "https://");
    click(() -> root(activity), "Continue");
    assertEquals("Enter a display name (up to 48 characters)", toast());
    name.setText("Ada");
    address.setText("http://localhost");
    click(() -> root(activity), "Continue");
    assertEquals("Enter an HTTPS server address", toast());
    assertEquals("Welcome", title(activity));
    address.setText(serverUrl() + "/");
    click(() -> root(activity), "Continue");
    assertEquals("Daltenor", title(activity));
    assertEquals("Ada", prefs().getString("display_name", null));
    assertEquals(serverUrl(), prefs().getString("server_url", null));
  }

  @Test public void notificationSwitchesKeepTheirState() throws Exception {
    MainActivity activity = signedIn("Ada");
    click(() -> root(activity), "⚙");
    Switch dms = find(root(activity), "Direct messages");
    assertTrue(dms.isChecked());
    dms.performClick();
    restart(activity);
    MainActivity again = launch();
    click(() -> root(again), "⚙");
    assertFalse(((Switch) find(root(again), "Direct messages")).isChecked());
    assertTrue(((Switch) find(root(again), "Text channels")).isChecked());
  }
}
