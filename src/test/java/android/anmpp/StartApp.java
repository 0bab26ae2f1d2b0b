/*
 * Runs the app by hand instead of asserting anything. Each -Dclick step is resolved to a dialog,
 * pop-up or screen view, a list row or a menu item, and acted on. The looper is then given time to
 * settle, any activity the step started becomes the current screen, and the visible text is
 * printed. The last screen's decor view is drawn into the PNG.
 */
package android.anmpp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import stub.FileServer;

/**
 * The start, not a test: `mvn -q test -Dtest=StartApp`. It lays out the device, serves the folder
 * -Dserve (target/server by default) in place of the app's servers, starts the app from its launcher
 * and prints what the screen shows; a picture of it goes to target/screen.png.
 * -Dclick=a,b,... then acts as a user, one step each: a view's or menu item's id (in the dialog or
 * pop-up first), ok (a dialog's positive button), rowN (the Nth list row), or id=text (typed text).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {
	private String toast;

	@Test
	public void start() throws Exception {
		File served = new File(System.getProperty("serve", "target/server"));
		served.mkdirs();
		FileServer server = FileServer.start(served);
		Activity screen = startApp();
		System.out.println("(serving " + served.getAbsolutePath() + ")");
		show(screen);
		// An empty click property splits into one empty step, which is skipped below.
		for (String step : System.getProperty("click", "").split(",")) {
			if (!step.isEmpty()) {
				System.out.println("> " + step);
				screen = act(screen, step);
				show(screen);
			}
		}

		View decor = screen.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size. NATIVE graphics mode makes draw()
		// render real pixels into it.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen: target/screen.png");
		server.close();
	}

	private Activity act(Activity screen, String step) throws Exception {
		// id=text splits at the first = only, so the typed text may itself contain = signs.
		String[] typed = step.split("=", 2);
		// getIdentifier gives 0 for a name that is no id. ok and rowN are handled below before the
		// view is ever used.
		int id = screen.getResources().getIdentifier(typed[0], "id", screen.getPackageName());
		AlertDialog dialog = messageDialog();
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		// The dialog is searched first, then a showing pop-up, then the screen, so an id found in
		// several places acts on the front one.
		View view = dialog == null ? null : dialog.findViewById(id);
		if (view == null && popup != null && popup.isShowing()) {
			view = popup.getContentView().findViewById(id);
		}
		if (view == null) {
			view = screen.findViewById(id);
		}
		if (step.equals("ok")) {
			answer(AlertDialog.BUTTON_POSITIVE);
		} else if (step.matches("row\\d+")) {
			shadowOf((ListView) screen.findViewById(R.id.scriptListView)).performItemClick(Integer.parseInt(step.substring(3)));
		} else if (typed.length == 2) {
			((TextView) view).setText(typed[1]);
		} else if (view != null) {
			view.performClick();
		} else {
			// A name that matches no view is taken as a menu item of the current screen.
			shadowOf(screen).clickMenuItem(id);
		}
		settle();
		// An explicit intent is built and set up here and becomes the screen for later steps. An
		// implicit one, such as a browser view, is only printed.
		Intent next = shadowOf(app).getNextStartedActivity();
		if (next != null && next.getComponent() != null) {
			Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
			screen = Robolectric.buildActivity(type, next).setup().get();
			settle();
		} else if (next != null) {
			System.out.println("intent: " + next);
		}
		return screen;
	}

	/** Gives the app's threads three seconds to report back through the main looper. */
	private static void settle() throws InterruptedException {
		// Unlike waitFor, it has no condition to stop on, so it always idles for the full 60
		// rounds of 50 ms.
		for (int i = 0; i < 60; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
	}

	private void show(Activity screen) {
		System.out.println("== " + screen.getTitle() + (screen.isFinishing() ? " (finished)" : ""));
		texts(screen.findViewById(android.R.id.content), "");
		AlertDialog dialog = messageDialog();
		if (dialog != null) {
			System.out.println("-- dialog");
			texts(dialog.getWindow().getDecorView(), "");
		}
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		if (popup != null && popup.isShowing()) {
			System.out.println("-- pop-up");
			texts(popup.getContentView(), "");
		}
		String latest = ShadowToast.getTextOfLatestToast();
		// Robolectric keeps returning the same latest toast, so it is printed only when it differs
		// from the one seen before.
		if (latest != null && !latest.equals(toast)) {
			System.out.println("-- toast: " + latest);
		}
		toast = latest;
	}

	private static void texts(View view, String indent) {
		// Hidden views and their children are skipped, and each level of nesting adds one space of
		// indent.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(indent + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), indent + " ");
			}
		}
	}
}
