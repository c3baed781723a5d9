package app.daltenor.messenger;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import java.io.FileOutputStream;
import org.junit.Test;

/**
 * The start, not a test: launches MainActivity as Android starts the launcher activity, lets it
 * settle, draws the screen to target/start.png and prints its texts. With -Dname and -Dserver it
 * types them into Welcome and continues.
 */
public class Start extends AppTest {
  @Test public void start() throws Exception {
    MainActivity activity = launch();
    if (System.getProperty("server") != null) {
      ((EditText) find(root(activity), "Display name")).setText(System.getProperty("name", "Me"));
      ((EditText) find(root(activity), "https://")).setText(System.getProperty("server"));
      click(() -> root(activity), "Continue");
    }
    for (int i = 0; i < 40; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50); }
    View screen = root(activity);
    Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
    screen.draw(new Canvas(bitmap));
    try (FileOutputStream out = new FileOutputStream("target/start.png")) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
    System.out.println("Screen (target/start.png):");
    for (String text : texts(screen)) System.out.println("  " + text.replace("\n", " / "));
  }
}
