/*
 * Tests the script screen that the main screen's scriptManager button opens: listing core and user
 * scripts, adding, editing, deleting and exporting user scripts, loading the core set from a
 * served or local zip, running scripts through ShellExecute, and boot runs through autoRun. Each
 * script is a file under scripts/user or scripts/core and also a row of the xiaoyao table that
 * holds its path and its boot and root flags. The tests therefore check the file, the table
 * through flags() and the list rows together. Downloads, unpacking and script runs report back
 * through the main looper, so those steps are awaited with waitFor.
 */
package android.anmpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.ProgressDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import stub.FileServer;

public class ScriptActivityTest extends AppTest {
	private static final String USER = "/data/data/android.anmpp/files/scripts/user/";
	private static final String CORE = "/data/data/android.anmpp/files/scripts/core/";
	/**
	 * openScripts sets this, and every test calls openScripts first; the list and pop-up helpers
	 * read the screen from here.
	 */
	private ScriptActivity activity;

	/** Opens the script list from the main screen's button; a list updated now asks for no update. */
	private ScriptActivity openScripts(boolean updated) {
		// A fresh script_lastUpdate keeps the screen from asking whether to update the core
		// scripts. With false the time is left unset, and the prompt appears, as
		// weeklyPromptDownloadsTheCoreScripts expects.
		if (updated) {
			prefs().edit().putLong("script_lastUpdate", System.currentTimeMillis()).commit();
		}
		startApp().findViewById(R.id.scriptManager).performClick();
		// Robolectric only records the intent the button fired, so the activity is built from that
		// intent here.
		activity = Robolectric.buildActivity(ScriptActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		return activity;
	}

	private ListView list() {
		return (ListView) activity.findViewById(R.id.scriptListView);
	}

	/** Each row as "name type". */
	private List<String> rows() {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list().getAdapter().getCount(); i++) {
			// Each adapter item is a map. The placeholder row of an empty list has no type, so its
			// type shows as null.
			Map<?, ?> row = (Map<?, ?>) list().getAdapter().getItem(i);
			rows.add(row.get("name") + " " + row.get("type"));
		}
		return rows;
	}

	/**
	 * Fills and saves whatever message dialog is showing, so it serves both the add and the edit
	 * dialog. It returns the dialog so that a test can check whether a refused save left it open.
	 */
	private AlertDialog fillEditDialog(String name, String content, boolean boot, boolean root) {
		AlertDialog dialog = messageDialog();
		((TextView) dialog.findViewById(R.id.scriptName)).setText(name);
		((TextView) dialog.findViewById(R.id.scriptValue)).setText(content);
		((CheckBox) dialog.findViewById(R.id.useBoot)).setChecked(boot);
		((CheckBox) dialog.findViewById(R.id.useRoot)).setChecked(root);
		dialog.findViewById(R.id.save).performClick();
		return dialog;
	}

	private void addScript(String name, String content, boolean boot, boolean root) {
		shadowOf(activity).clickMenuItem(R.id.add);
		fillEditDialog(name, content, boot, root);
	}

	/** Taps a row and presses one of the pop-up menu's buttons. */
	private void popMenu(int row, int button) {
		shadowOf(list()).performItemClick(row);
		// A row tap opens a pop-up window of actions, and the button is looked up in that window's
		// content view.
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(button).performClick();
	}

	private static boolean othersMayWrite(String path) throws Exception {
		return Files.getPosixFilePermissions(Paths.get(path)).contains(PosixFilePermission.OTHERS_WRITE);
	}

	private String flags(String name) {
		// Reads the row straight from the app's database and gives "path boot root", for example
		// USER + "hello.sh 1 0". It gives null when no row has that name.
		Cursor cursor = new SQLite(app).getReadableDatabase().query("xiaoyao", new String[] { "path", "boot", "root" },
				"name=?", new String[] { name }, null, null, null);
		String flags = cursor.moveToFirst() ? cursor.getString(0) + " " + cursor.getInt(1) + " " + cursor.getInt(2) : null;
		cursor.close();
		return flags;
	}

	@Test
	public void listShowsCoreThenUserScriptsAndSwipesBack() throws Exception {
		openScripts(true);
		assertNull(messageDialog());
		// With no scripts, the list holds one placeholder row: the not_script_file text with a
		// null type. The user folder must not be writable by others.
		assertEquals(List.of(activity.getString(R.string.not_script_file) + " null"), rows());
		assertFalse(othersMayWrite(USER));

		new File(CORE + "z.sh").createNewFile();
		// The name a is saved as a.sh. Core scripts are listed before user scripts, whatever order
		// they were made in.
		addScript("a", "echo a", false, false);
		assertEquals(List.of("z.sh 核心脚本", "a.sh 用户脚本"), rows());

		long now = SystemClock.uptimeMillis();
		// A horizontal swipe from x 10 to x 200 within 100 ms, with only 10 pixels of vertical
		// drift, must lead back to MainActivity.
		list().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 100, 0));
		list().dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 200, 110, 0));
		assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void addedScriptIsSavedWithItsFlags() throws Exception {
		openScripts(true);
		addScript("hello.sh", "echo hello", true, false);
		assertEquals("脚本保存成功！", ShadowToast.getTextOfLatestToast());
		assertEquals("echo hello", new String(Files.readAllBytes(new File(USER + "hello.sh").toPath())));
		assertEquals(USER + "hello.sh 1 0", flags("hello.sh"));
	}

	@Test
	public void saveRefusesBadInput() throws Exception {
		openScripts(true);
		addScript("taken", "echo", false, false);
		// Each case pairs a name and content with the toast that refuses them: an empty name, a
		// name with a space, empty content, and a name that is already taken.
		String[][] cases = { { "", "echo", "请输入脚本名称！" }, { "a b", "echo", "脚本文件名不允许存在特殊字符！" },
				{ "ok", "", "请输入脚本内容！" }, { "taken", "echo 2", "文件名已经存在" } };
		for (String[] c : cases) {
			shadowOf(activity).clickMenuItem(R.id.add);
			AlertDialog dialog = fillEditDialog(c[0], c[1], false, false);
			assertEquals(c[2], ShadowToast.getTextOfLatestToast());
			// A refused save keeps the dialog open, so the user can correct the input.
			assertTrue(dialog.isShowing());
			dialog.dismiss();
		}
		// After all the refusals only the first script exists, with its first content unchanged.
		assertEquals(List.of("taken.sh 用户脚本"), rows());
		assertEquals("echo", new String(Files.readAllBytes(new File(USER + "taken.sh").toPath())));
	}

	@Test
	public void editedScriptIsRenamedWithNewContentAndFlags() throws Exception {
		openScripts(true);
		addScript("old", "echo old", false, false);
		popMenu(0, R.id.scriptEdit);
		AlertDialog dialog = messageDialog();
		// The edit dialog shows the stored name with its .sh suffix and the file's content.
		assertEquals("old.sh", ((TextView) dialog.findViewById(R.id.scriptName)).getText().toString());
		assertEquals("echo old", ((TextView) dialog.findViewById(R.id.scriptValue)).getText().toString());
		fillEditDialog("new", "echo new", true, true);

		// A rename moves both the file and the table row. The old name is gone from disk and
		// database, and the new row carries the new flags.
		assertFalse(new File(USER + "old.sh").exists());
		assertEquals("echo new", new String(Files.readAllBytes(new File(USER + "new.sh").toPath())));
		assertNull(flags("old.sh"));
		assertEquals(USER + "new.sh 1 1", flags("new.sh"));
		assertEquals(List.of("new.sh 用户脚本"), rows());

		addScript("other", "echo other", false, false);
		// Row 0 is new.sh, so renaming it to other clashes with other.sh and must be refused.
		popMenu(0, R.id.scriptEdit);
		dialog = fillEditDialog("other", "echo clash", false, false);
		assertEquals("文件名已经存在", ShadowToast.getTextOfLatestToast());
		dialog.findViewById(R.id.cancel).performClick();
		// After the refused rename and the cancel, the next add must still create a new script,
		// not overwrite the edited one. Neither earlier script may change.
		addScript("third", "echo third", false, false);
		assertEquals(List.of("new.sh 用户脚本", "other.sh 用户脚本", "third.sh 用户脚本"), rows());
		assertEquals("echo new", new String(Files.readAllBytes(new File(USER + "new.sh").toPath())));
		assertEquals("echo other", new String(Files.readAllBytes(new File(USER + "other.sh").toPath())));
		assertEquals(USER + "new.sh 1 1", flags("new.sh"));
		assertEquals(USER + "third.sh 0 0", flags("third.sh"));
	}

	@Test
	public void deletedScriptLeavesListAndDatabase() throws Exception {
		openScripts(true);
		addScript("gone", "echo", false, false);
		popMenu(0, R.id.scriptDel);
		assertEquals("文件删除成功", ShadowToast.getTextOfLatestToast());
		assertFalse(new File(USER + "gone.sh").exists());
		assertNull(flags("gone.sh"));
		assertEquals(List.of(activity.getString(R.string.not_script_file) + " null"), rows());
	}

	@Test
	public void scriptsAreExportedOneOrAll() throws Exception {
		openScripts(true);
		addScript("one", "echo 1", false, false);
		addScript("two", "echo 2", false, false);
		popMenu(0, R.id.scriptExport);
		assertEquals("导出成功", ShadowToast.getTextOfLatestToast());
		// Exporting one script writes only that file into the export folder on the sdcard.
		assertEquals(List.of("one.sh"), List.of(new File("/mnt/sdcard/anmpp/export").list()));

		shadowOf(activity).clickMenuItem(R.id.exportAll);
		// Export all writes every user script there, one.sh included again.
		assertEquals("echo 2", new String(Files.readAllBytes(new File("/mnt/sdcard/anmpp/export/two.sh").toPath())));
		assertEquals("echo 1", new String(Files.readAllBytes(new File("/mnt/sdcard/anmpp/export/one.sh").toPath())));
	}

	/**
	 * Builds script.zip with a.sh and b.sh. With withList it also holds a .scripts file of flag
	 * lines, including a blank line and a malformed one.
	 */
	private static void zip(File zip, boolean withList) throws Exception {
		zip.getParentFile().mkdirs();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("a.sh"));
			// a.sh sleeps for a second before printing, so its run is still going when back is
			// pressed in coreScriptRunsAfterConfirmationAndHoldsBack.
			out.write("sleep 1\necho core a".getBytes());
			out.putNextEntry(new ZipEntry("b.sh"));
			out.write("echo core b".getBytes());
			if (withList) {
				out.putNextEntry(new ZipEntry(".scripts"));
				out.write("a.sh true false\n\nb.sh false true\nbad line\n".getBytes());
			}
		}
	}

	/** Chooses the download source, the n-th choice, and starts. */
	private void download(int source) {
		// The source dialog's own view holds one clickable child per source. In these tests, index
		// 0 fetches over HTTP and index 2 reads /mnt/sdcard/anmpp/script.zip.
		ViewGroup sources = (ViewGroup) shadowOf(messageDialog()).getView();
		sources.getChildAt(source).performClick();
		answer(AlertDialog.BUTTON_POSITIVE);
	}

	@Test
	public void weeklyPromptDownloadsTheCoreScripts() throws Exception {
		File served = Files.createTempDirectory("served").toFile();
		zip(new File(served, "script.zip"), true);
		FileServer server = FileServer.start(served);
		try {
			openScripts(false);
			// With script_lastUpdate unset, the screen opens by asking whether to update the core
			// script list.
			assertEquals("是否需要更新核心脚本列表？", dialogText(messageDialog()));
			answer(AlertDialog.BUTTON_POSITIVE);
			download(0);
			waitForMessage("列表更新成功！");
		} finally {
			server.close();
		}
		assertEquals(List.of("a.sh 核心脚本", "b.sh 核心脚本"), rows());
		// These rows show how .scripts was read. "a.sh true false" gives boot 0 and root 1, and
		// "b.sh false true" gives boot 1 and root 0, so the first value goes to root. The blank
		// line and "bad line" add no rows.
		assertEquals(CORE + "a.sh 0 1", flags("a.sh"));
		assertEquals(CORE + "b.sh 1 0", flags("b.sh"));
		// A successful update stores the time, so the prompt stays away on later opens.
		assertTrue(prefs().getLong("script_lastUpdate", 0) > 0);
	}

	@Test
	public void localZipIsUnpackedOnlyWithItsList() throws Exception {
		openScripts(true);
		File zip = new File("/mnt/sdcard/anmpp/script.zip");
		// A zip without .scripts is refused with the unpack-failure message.
		zip(zip, false);
		shadowOf(activity).clickMenuItem(R.id.download);
		download(2);
		waitForMessage("解压失败");

		zip(zip, true);
		shadowOf(activity).clickMenuItem(R.id.download);
		download(2);
		// Waiting for the progress dialog first shows that unpacking the valid zip displays
		// progress before the success message replaces it.
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing());
		waitForMessage("列表更新成功！");
		assertEquals(List.of("a.sh 核心脚本", "b.sh 核心脚本"), rows());
	}

	private ShellExecute execute() {
		// Built from the intent that the exec action or the core-script confirmation fired.
		return Robolectric.buildActivity(ShellExecute.class, shadowOf(app).getNextStartedActivity()).setup().get();
	}

	private static String result(ShellExecute shell) {
		return ((TextView) shell.findViewById(R.id.shell_result)).getText().toString();
	}

	/** Adds a user script, runs it from its pop-up menu and returns what the run shows. */
	private String runUserScript(String content, boolean root) throws Exception {
		openScripts(true);
		addScript("run", content, false, root);
		popMenu(0, R.id.scriptExec);
		ShellExecute shell = execute();
		// The result view stays empty until the run's output arrives through the main looper.
		waitFor(() -> !result(shell).isEmpty());
		return result(shell);
	}

	@Test
	public void userScriptRunsAndShowsItsOutput() throws Exception {
		// The expected text puts stderr's oops before stdout. Next comes hello 0, because id -u
		// prints 0 here, then 1 to 20000, one per line, which checks that long output is read
		// whole.
		StringBuilder lines = new StringBuilder("oops\nhello 0");
		for (int i = 1; i <= 20000; i++) {
			lines.append("\n").append(i);
		}
		assertEquals(lines.toString(), runUserScript("echo hello $(id -u); echo oops >&2; seq 20000", false));
		// The sh folder under the app's data must not be writable by others.
		assertFalse(othersMayWrite("/data/data/android.anmpp/sh"));
	}

	@Test
	public void rootScriptWithoutOutputSaysSo() throws Exception {
		// A script that runs with the root flag and prints nothing shows the no-result message,
		// not an empty view.
		assertEquals("没有任何返回结果！", runUserScript("true", true));
	}

	private static void pressBack(ShellExecute shell) {
		shell.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shell.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void coreScriptRunsAfterConfirmationAndHoldsBack() throws Exception {
		openScripts(true);
		zip(new File("/mnt/sdcard/anmpp/script.zip"), true);
		shadowOf(activity).clickMenuItem(R.id.download);
		download(2);
		waitForMessage("列表更新成功！");

		// Row 0 is the core script a.sh. A tap on a core row asks for confirmation before running
		// it.
		shadowOf(list()).performItemClick(0);
		assertEquals("这个脚本属于核心脚本，仅提供执行操作，请确认是否需要执行！", dialogText(messageDialog()));
		answer(AlertDialog.BUTTON_POSITIVE);
		ShellExecute shell = execute();
		// Back is pressed while a.sh is still sleeping. The screen must stay open, and only the
		// exit menu item finishes it.
		pressBack(shell);
		assertFalse(shell.isFinishing());
		waitFor(() -> !result(shell).isEmpty());
		assertEquals("core a", result(shell));
		shadowOf(shell).clickMenuItem(R.id.exit);
		assertTrue(shell.isFinishing());
	}

	@Test
	public void bootStartsTheEnvironmentAndRunsBootScripts() throws Exception {
		openScripts(true);
		// With auto_start true, boot also starts the environment. a and b are boot scripts, b with
		// root, while c is not a boot script and must not run.
		prefs().edit().putBoolean("auto_start", true).commit();
		// a prints 20000 lines before its touch, so its file appearing shows that the boot run got
		// past a long output.
		addScript("a", "seq 20000; touch /mnt/sdcard/a", true, false);
		addScript("b", "touch /mnt/sdcard/b", true, true);
		addScript("c", "touch /mnt/sdcard/c", false, false);

		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		// The boot broadcast only starts the autoRun service. Robolectric runs no started service
		// by itself, so the test creates it below.
		Intent run = shadowOf(app).getNextStartedService();
		assertEquals(autoRun.class.getName(), run.getComponent().getClassName());
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		try {
			// create() alone does the boot work. By the time it returns, the notification is
			// posted, the boot scripts' files exist and the environment reports that it is
			// running.
			ServiceController<autoRun> service = Robolectric.buildService(autoRun.class, run).create();
			assertEquals(app.getString(R.string.service_start),
					shadowOf(notifications).getNotification(0).extras.getString(Notification.EXTRA_TITLE));
			assertTrue(new File("/mnt/sdcard/a").exists());
			assertTrue(new File("/mnt/sdcard/b").exists());
			assertFalse(new File("/mnt/sdcard/c").exists());
			Process status = Runtime.getRuntime().exec("/data/data/android.anmpp/files/anmpp status");
			assertEquals("ANMPP环境正在运行：http://127.0.0.1/", new String(status.getInputStream().readAllBytes()).trim());

			// A later start command leaves no notification.
			service.startCommand(0, 1);
			assertEquals(0, shadowOf(notifications).size());
		} finally {
			// The environment the service started is stopped even when an assertion fails, so port
			// 80 is free for later tests.
			Runtime.getRuntime().exec("/data/data/android.anmpp/files/anmpp stop").waitFor();
		}
	}
}
