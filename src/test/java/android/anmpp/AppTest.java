/*
 * Gives every app test the same start. Before each test it fetches the Robolectric application and
 * lays out the device paths. Tests then open MainActivity through the package's launcher intent
 * and drive it with the helpers here. The app's worker threads report back by posting to the main
 * looper, so waitFor keeps idling that looper, and the dialog helpers read the latest shown dialog
 * through Robolectric's shadows.
 */
package android.anmpp;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import stub.Device;

/** Lays out the device before each test and starts the app as its launcher does. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected Application app;

	@Before
	public void setUpDevice() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Device.setUp has to run before any activity starts, because the app's code opens fixed
		// device paths that setUp links into place.
		Device.setUp(app);
	}

	/** The app's preferences file, which every screen and the boot service read. */
	protected SharedPreferences prefs() {
		return app.getSharedPreferences("xiaoyao", Context.MODE_PRIVATE);
	}

	protected ActivityController<MainActivity> launch() {
		// Building from the launcher intent gives MainActivity the same intent a tap on the
		// launcher icon would. setup() then takes the activity through create, start, resume and
		// visible.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage("android.anmpp");
		return Robolectric.buildActivity(MainActivity.class, launch).setup();
	}

	protected MainActivity startApp() {
		return launch().get();
	}

	/** Runs the main looper until the condition holds, for the app's threads that post to it. */
	protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// 600 rounds with 50 ms of sleep give the condition at least 30 seconds before the test
		// fails.
		for (int i = 0; i < 600; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(50);
		}
		fail("timed out");
	}

	/** The latest shown dialog that is not a progress dialog, or null. */
	protected static AlertDialog messageDialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Progress dialogs are left out so that a download's progress is never taken for its
		// result message. A latest dialog that has been dismissed also counts as none.
		return dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) && dialog.isShowing()
				? (AlertDialog) dialog : null;
	}

	/** The text that a message dialog shows, in its own view or as its message. */
	protected static String dialogText(AlertDialog dialog) {
		View view = shadowOf(dialog).getView();
		if (view instanceof TextView) {
			return ((TextView) view).getText().toString();
		}
		return String.valueOf(shadowOf(dialog).getMessage());
	}

	/** Presses a button of the latest message dialog, as a user would. */
	protected static void answer(int button) {
		// Idling afterwards runs the work the click handler posted, before the caller checks its
		// effect.
		messageDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for a message dialog showing the given text, and closes it. */
	protected static void waitForMessage(String text) throws InterruptedException {
		try {
			waitFor(() -> messageDialog() != null && dialogText(messageDialog()).contains(text));
		} catch (AssertionError e) {
			throw new AssertionError("no message " + text + ", shown: " + (messageDialog() == null ? null : dialogText(messageDialog())));
		}
		// After this dismiss, messageDialog() returns null for this dialog, so a later
		// waitForMessage cannot match the same message twice.
		messageDialog().dismiss();
	}
}
