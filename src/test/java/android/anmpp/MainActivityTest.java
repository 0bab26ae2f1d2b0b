package android.anmpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;

import javax.imageio.ImageIO;

public class MainActivityTest extends AppTest {
	private static final String ANMPP = "/data/data/android.anmpp/files/anmpp";

	@Test
	public void firstStartInstallsTheEnvironmentThatAnswersStatus() throws Exception {
		MainActivity activity = startApp();
		// The toast, the executable files and the stored anmpp_version of 1.0 together show that
		// the install ran.
		assertEquals("数据升级完成！", ShadowToast.getTextOfLatestToast());
		assertTrue(new File(ANMPP).canExecute());
		assertTrue(new File("/data/data/android.anmpp/files/busybox").canExecute());
		assertEquals("1.0", prefs().getString("anmpp_version", ""));

		activity.findViewById(R.id.status).performClick();
		waitForMessage("ANMPP环境没有运行");
	}

	@Test
	public void installedVersionIsNotInstalledAgain() throws Exception {
		// Because anmpp_version is already 1.0, the start skips the install: no toast appears and
		// the executable is never written.
		prefs().edit().putString("anmpp_version", "1.0").commit();
		startApp();
		assertNull(ShadowToast.getTextOfLatestToast());
		assertFalse(new File(ANMPP).exists());
	}

	@Test
	public void startServesTheLocalSiteUntilStop() throws Exception {
		MainActivity activity = startApp();
		// This is the site root that the environment serves. /mnt/sdcard is a new empty folder in
		// each test.
		new File("/mnt/sdcard/anmpp/www").mkdirs();
		Files.write(new File("/mnt/sdcard/anmpp/www/index.html").toPath(), "hello".getBytes());
		try {
			activity.findViewById(R.id.start).performClick();
			waitForMessage("ANMPP环境启动成功");
			try (InputStream in = new URL("http://127.0.0.1/index.html").openStream()) {
				assertEquals("hello", new String(in.readAllBytes()));
			}
			activity.findViewById(R.id.status).performClick();
			waitForMessage("ANMPP环境正在运行");
		} finally {
			// Stopping in finally keeps the server from outliving a failed assertion and holding
			// port 80 for the next test.
			activity.findViewById(R.id.stop).performClick();
			waitForMessage("ANMPP环境已停止");
		}
		activity.findViewById(R.id.status).performClick();
		waitForMessage("ANMPP环境没有运行");
	}

	@Test
	public void reloadRestartsTheEnvironment() throws Exception {
		MainActivity activity = startApp();
		try {
			activity.findViewById(R.id.reboot).performClick();
			waitForMessage("ANMPP环境启动成功");
		} finally {
			Runtime.getRuntime().exec(ANMPP + " stop").waitFor();
		}
	}

	@Test
	public void startErrorIsReportedWithoutItsDetail() throws Exception {
		MainActivity activity = startApp();
		// Holding port 80 first makes the start fail. Only the generic error message may appear,
		// without the failure's detail.
		try (ServerSocket busy = new ServerSocket(80, 1, InetAddress.getByName("127.0.0.1"))) {
			activity.findViewById(R.id.start).performClick();
			waitForMessage("系统工作时发生异常！");
		}
	}

	@Test
	public void autoStartIsSwitchedOnAndOff() throws Exception {
		MainActivity activity = startApp();
		activity.findViewById(R.id.auto).performClick();
		// While auto_start is false the dialog shows as_close, and once it is true it shows
		// as_open. Each positive answer flips the stored flag and toasts the result.
		assertEquals(activity.getString(R.string.as_close), dialogText(messageDialog()));
		answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals("开启成功", ShadowToast.getTextOfLatestToast());
		assertTrue(prefs().getBoolean("auto_start", false));

		activity.findViewById(R.id.auto).performClick();
		assertEquals(activity.getString(R.string.as_open), dialogText(messageDialog()));
		answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals("关闭成功", ShadowToast.getTextOfLatestToast());
		assertFalse(prefs().getBoolean("auto_start", true));
	}

	@Test
	public void aboutShowsTheEnvironmentVersion() throws Exception {
		MainActivity activity = startApp();
		shadowOf(activity).clickMenuItem(R.id.about);
		// The about text is followed by one line with the installed environment version, which is
		// 1.0 after the first start's install.
		assertEquals(activity.getString(R.string.about) + "\nANMPP环境版本：1.0", dialogText(messageDialog()));
	}

	@Test
	public void webMenusOpenTheBrowser() throws Exception {
		MainActivity activity = startApp();
		shadowOf(activity).clickMenuItem(R.id.web);
		// getNextStartedActivity removes the intent it returns, so the second call below gets the
		// localhost intent and not the web one.
		Intent web = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://homepage.example/anmpp.php", web.getDataString());
		shadowOf(activity).clickMenuItem(R.id.localhost);
		assertEquals("http://127.0.0.1", shadowOf(app).getNextStartedActivity().getDataString());
	}

	@Test
	public void exitFinishesEveryActivity() throws Exception {
		MainActivity main = startApp();
		main.findViewById(R.id.scriptManager).performClick();
		Intent intent = shadowOf(app).getNextStartedActivity();
		// Robolectric does not start the recorded intent by itself, so the script screen is built
		// from it here. Choosing exit there must also finish the main screen behind it.
		ScriptActivity scripts = org.robolectric.Robolectric.buildActivity(ScriptActivity.class, intent).setup().get();
		shadowOf(scripts).clickMenuItem(R.id.exit);
		assertTrue(main.isFinishing());
		assertTrue(scripts.isFinishing());
	}

	@Test
	public void backgroundIsTakenFromTheSdcardUntilTheFileIsGone() throws Exception {
		File image = new File("/mnt/sdcard/anmpp.png");
		// A 3-pixel-wide image on the sdcard becomes the background. Once the image is deleted,
		// the background is an image 64 pixels wide instead.
		ImageIO.write(new BufferedImage(3, 5, BufferedImage.TYPE_INT_RGB), "png", image);
		ActivityController<MainActivity> controller = launch();
		assertEquals(3, backgroundWidth(controller.get()));

		image.delete();
		// A restart of the same activity, without a new launch, is enough for the background to be
		// read again.
		controller.pause().stop().restart();
		assertEquals(64, backgroundWidth(controller.get()));
	}

	private static int backgroundWidth(MainActivity activity) {
		return ((BitmapDrawable) activity.getWindow().getDecorView().getBackground()).getBitmap().getWidth();
	}
}
