/*
 * Tests the dialog behind the gffwzx button against a FileServer serving a temporary folder: the
 * gfzxgg announcement page, and the gfrjsj update check. The check reads files/anmpp.ver and, for
 * a newer version, downloads files/anmpp.apk and opens it for install. Each test writes only the
 * files its case needs, so any other request gets a 404.
 */
package android.anmpp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

import stub.FileServer;

public class ServiceCentreTest extends AppTest {
	private File served;
	private FileServer server;
	private MainActivity activity;

	@Before
	public void serve() throws Exception {
		served = Files.createTempDirectory("served").toFile();
		new File(served, "files").mkdirs();
		// start() points the JVM's HTTP proxy properties at this server, so the app's fixed URLs
		// reach the served folder.
		server = FileServer.start(served);
		activity = startApp();
	}

	@After
	public void stopServing() throws Exception {
		server.close();
	}

	private void choose(int button) {
		activity.findViewById(R.id.gffwzx).performClick();
		messageDialog().findViewById(button).performClick();
	}

	@Test
	public void announcementLoadsTheNoticePage() {
		choose(R.id.gfzxgg);
		WebView page = (WebView) shadowOf(messageDialog()).getView();
		assertEquals("http://project.example/notice.php", shadowOf(page).getLastLoadedUrl());
		// The page is requested with a user agent that carries the installed version, 1.0.
		assertEquals("ANMPP:ver=1.0", page.getSettings().getUserAgentString());
	}

	@Test
	public void sameVersionNeedsNoUpdate() throws Exception {
		// Served 1.0 with a trailing newline must still count as equal to the installed 1.0.
		Files.write(new File(served, "files/anmpp.ver").toPath(), "1.0\n".getBytes());
		choose(R.id.gfrjsj);
		waitForMessage("你的软件不需要更新！");
	}

	@Test
	public void newerVersionIsDownloadedAndInstalled() throws Exception {
		byte[] apk = new byte[5000];
		new java.util.Random(1).nextBytes(apk);
		Files.write(new File(served, "files/anmpp.ver").toPath(), "1.1".getBytes());
		Files.write(new File(served, "files/anmpp.apk").toPath(), apk);
		choose(R.id.gfrjsj);
		// The prompt compares local 1.0 with served 1.1 before anything is downloaded.
		assertEquals("本地版本：1.0\n最新版本：1.1", dialogText(messageDialog()));
		answer(AlertDialog.BUTTON_POSITIVE);

		// peekNextStartedActivity leaves the intent in place, so getNextStartedActivity below can
		// take it once the download has finished and the install intent is started.
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent install = shadowOf(app).getNextStartedActivity();
		// The package must land on the sdcard byte for byte, and be offered as a file URI with the
		// package-archive type.
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(new File("/mnt/sdcard/anmpp.apk"), new File(install.getData().getPath()));
		assertEquals("file", install.getData().getScheme());
		assertArrayEquals(apk, Files.readAllBytes(new File("/mnt/sdcard/anmpp.apk").toPath()));
	}

	@Test
	public void missingPackageFailsTheDownload() throws Exception {
		Files.write(new File(served, "files/anmpp.ver").toPath(), "1.1".getBytes());
		choose(R.id.gfrjsj);
		answer(AlertDialog.BUTTON_POSITIVE);
		waitForMessage("下载失败了！");
	}

	@Test
	public void missingVersionFileFailsTheCheck() throws Exception {
		choose(R.id.gfrjsj);
		waitForMessage("检查失败！");
	}
}
