package android.anmpp;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import stub.FileServer;

/**
 * The start, not a test: `mvn -q test -Dtest=StartApp`. It lays out the device, serves the folder
 * -Dserve (target/server by default) in place of the app's servers, starts the app from its launcher
 * and prints what the screen shows; a picture of it goes to target/screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {

	@Test
	public void start() throws Exception {
		File served = new File(System.getProperty("serve", "target/server"));
		served.mkdirs();
		FileServer server = FileServer.start(served);
		MainActivity activity = startApp();
		shadowOf(Looper.getMainLooper()).idle();

		System.out.println("== " + activity.getTitle() + " (serving " + served.getAbsolutePath() + ")");
		ViewGroup buttons = (ViewGroup) activity.findViewById(R.id.status).getParent();
		for (int i = 0; i < buttons.getChildCount(); i++) {
			System.out.println("[" + ((Button) buttons.getChildAt(i)).getText() + "]");
		}
		if (ShadowToast.getTextOfLatestToast() != null) {
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		}
		AlertDialog dialog = messageDialog();
		if (dialog != null) {
			System.out.println("dialog: " + dialogText(dialog));
		}

		View screen = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen: target/screen.png");
		server.close();
	}
}
