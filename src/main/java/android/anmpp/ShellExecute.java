/*
 * Runs one command line passed in the launching intent, either directly or through su, and shows
 * its output in a text view. onCreate reads the extras and starts a ShellExec thread. The thread
 * writes a PATH export plus the command into a fixed script file, runs that file with
 * /system/bin/sh, puts stderr ahead of stdout, and posts the text back through the handler.
 * Running is set before the thread starts and is cleared only by the handler, and while it is true
 * a core run swallows key presses.
 */
package android.anmpp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class ShellExecute extends Activity {
	private LinearLayout layout;
	private boolean Running = false;
	private boolean isCore;
	private RelativeLayout progress;
	private TextView shell_result;
	private Handler handler;
	private PowerManager.WakeLock wakeLock;
	@SuppressLint("HandlerLeak")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LayoutInflater inflater = getLayoutInflater();
		layout = (LinearLayout) inflater.inflate(R.layout.shell_execute, null);
		setContentView(layout);

		shell_result = (TextView) findViewById(R.id.shell_result);
		progress = (RelativeLayout) findViewById(R.id.progress);
		// The handler is created on the UI thread, so handleMessage runs there and may touch
		// views. The what 0 message carries an exception message, which is shown in a dialog; the
		// what 111 message carries text placed in shell_result. Both branches hide the progress
		// view and clear Running.
		handler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0:
					progress.setVisibility(View.GONE);
					String errMsg = (String) msg.obj;
					showMsg(errMsg);
					Running = false;
					break;
				case 111:
					String result = (String) msg.obj;
					shell_result.setText(result);					
					progress.setVisibility(View.GONE);
					Running = false;
				}
			}
		};

		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();

		// The extras must be present, since bundle is used without a check; path is the command
		// line copied into the script, not necessarily a file path.
		String path = bundle.getString("path");
		boolean root = bundle.getBoolean("root");
		isCore = bundle.getBoolean("isCore");

		if (!Running) {
			Running = true;
			new ShellExec(path, root).start();
		}
	}

	public class ShellExec extends Thread {
		private final String busybox_path = "/data/data/android.anmpp/files/busybox";
		private final String sh_path = "/data/data/android.anmpp/sh";
		private String script_path;
		private boolean root = false;

		public ShellExec(String path, boolean root) {
			this.script_path = path;
			this.root = root;
		}

		public ShellExec(String path) {
			this(path, false);
		}

		@Override
		public void run() {
			try {
				String initCode = "export PATH=/data/data/android.anmpp/files:$PATH\n";
				String shellCodeString = script_path + "\n";
				String execCode = "/system/bin/sh " + sh_path + "\n";
				File sh_file = new File(sh_path);
				// The script file is created and given mode 0755 through busybox only on first
				// use; later runs reuse it.
				if (!sh_file.exists()) {
					sh_file.createNewFile();
					Runtime.getRuntime().exec(
							busybox_path + " chmod 0755 " + sh_path + "\n");
				}
				// Each run truncates the file, so the script always holds exactly the PATH export
				// followed by this one command.
				FileOutputStream fileOutputStream = new FileOutputStream(
						sh_file);
				fileOutputStream.write((initCode + shellCodeString).getBytes());
				fileOutputStream.flush();
				fileOutputStream.close();

				char[] shellResult = new char[1000];
				StringBuffer strbuffer = new StringBuffer(1000);
				Process pid;
				if (root) {
					// In root mode the sh invocation and then exit are fed to su's stdin, so su
					// runs the script and ends, which lets the reads below reach end of stream.
					pid = Runtime.getRuntime().exec("su\n"); // 以root的方式执行
					if (pid == null) {
						Message msg = new Message();
						msg.obj = "执行出错了！";
						msg.what = 111;
						handler.sendMessage(msg);
						return;
					}
					OutputStream out = pid.getOutputStream();
					out.write(execCode.getBytes());
					out.write("exit\n".getBytes());
					out.flush();
				} else {
					pid = Runtime.getRuntime().exec(execCode); // 不root执行
					if (pid == null) {
						Message msg = new Message();
						msg.obj = "执行出错了！";
						msg.what = 111;
						handler.sendMessage(msg);
						return;
					}
				}
				InputStreamReader er = new InputStreamReader(pid
						.getErrorStream());
				InputStreamReader shellResultReader = new InputStreamReader(pid
						.getInputStream());
				int temp;
				// 先读完标准输出，以免输出填满管道使进程阻塞；错误输出仍排在前面
				while ((temp = shellResultReader.read(shellResult)) != -1) {
					strbuffer.append(shellResult, 0, temp);
				}
				int errLen = 0;
				while ((temp = er.read(shellResult)) != -1) {
					// Each stderr chunk is inserted at errLen, just after the earlier stderr text,
					// so stderr keeps its own order and all of it comes before stdout. For
					// example, stdout "ok" with stderr chunks "e1" and "e2" gives "e1e2ok".
					strbuffer.insert(errLen, shellResult, 0, temp);
					errLen += temp;
				}
				er.close();
				pid.waitFor(); // 等待进程结束
				pid.destroy();
				// trim strips surrounding whitespace, so output made only of blanks or newlines
				// counts as empty and the no-result text is shown instead.
				String shellResultString = strbuffer.toString().trim();
				if (shellResultString.length() < 1)
					shellResultString = "没有任何返回结果！";

				Message msg = new Message();
				msg.obj = shellResultString;
				msg.what = 111;
				handler.sendMessage(msg);

			} catch (Exception e) {
				// Any exception from writing the file, starting the process or reading its output
				// is routed to the what 0 dialog branch.
				Message msg = new Message();
				msg.obj = e.getMessage();
				msg.what = 0;
				handler.sendMessage(msg);
			}
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Key events are consumed only while a run launched with isCore is still going, so the
		// activity cannot be left mid-run by a key press.
		if (isCore && Running)
			return true;
		else
			return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.shell_execute, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.exit:
			finish();
			break;

		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		// A screen-bright wake lock is taken on every resume and released on every pause, keeping
		// the screen on while the output is visible. The pairing relies on onResume always coming
		// before onPause.
		PowerManager pManager = (PowerManager) getSystemService(POWER_SERVICE);
		wakeLock = pManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
				| PowerManager.ON_AFTER_RELEASE, "ShellExecute");
		wakeLock.acquire();
		super.onResume();
	}

	@Override
	protected void onPause() {
		wakeLock.release();
		super.onPause();
	}

	/**
	 * Shows msg in a dialog whose single button only dismisses it.
	 */
	private void showMsg(String msg) {
		AlertDialog.Builder showMsg = new AlertDialog.Builder(this);
		showMsg.setTitle("提示");
		showMsg.setMessage(msg);
		showMsg.setPositiveButton("关闭", null);
		showMsg.show();
	}

}
