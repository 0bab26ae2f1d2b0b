/*
 * Main control screen for a native anmpp executable kept in the app's files directory, driven
 * through shell commands. On creation it compares the anmpp_version resource with the value stored
 * in the "xiaoyao" preferences. If they differ and su works, it copies the bundled anmpp and
 * busybox binaries there and makes them executable; without su it blocks with a dialog that leaves
 * to the home screen. Buttons start Execute threads, which post message 1 to mHandler to lock the
 * UI and message 2 with the command output to show it. The service dialog can check for a newer
 * apk; a Download is then started, and its "DownloadFinish" broadcast opens the saved apk for
 * install.
 */
package android.anmpp;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Registers itself with ActivitysManager in onCreate; the exit menu item calls that manager's
 * exit().
 */
@SuppressLint("WorldReadableFiles")
public class MainActivity extends BackgroundActivty {
	/**
	 * disableButton and enableButton toggle all seven buttons together while a command runs.
	 */
	private Button status, start, reboot, stop, auto, scriptManager, gffwzx;
	/**
	 * Every command string is built by appending to this directory, e.g. path + "anmpp status", so
	 * it must match where openFileOutput writes the binaries in checkAnmpp.
	 */
	private final String path = "/data/data/android.anmpp/files/";
	/**
	 * Reassigned in checkAnmpp and in the auto button listener; the auto dialog callbacks write
	 * through whichever instance was assigned last.
	 */
	private SharedPreferences data;
	/**
	 * Created in onCreate on the main thread, so Execute.run can hand UI work back to it: what 1
	 * starts the wait state, and what 2 ends it with a result string.
	 */
	private Handler mHandler;
	/**
	 * A new dialog is made on each what 1 message and dismissed on what 2, so the two messages
	 * must arrive in that order.
	 */
	protected ProgressDialog waitDialog;
	/**
	 * Both dialogs are built on first use in gffwzxListener and then reused.
	 */
	public AlertDialog gfzxggDialog, gffwzxDialog;

	/*
	 * android 本地广播 当接收到下载完成后的广播时 安装apk
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Adds this activity to the manager list used by the exit menu item.
		ActivitysManager.getManager().add(this);
		IntentFilter filter = new IntentFilter();
		// The action name must match what the downloader broadcasts when its file is complete.
		filter.addAction("DownloadFinish");
		this.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Intent it = new Intent(Intent.ACTION_VIEW);
				it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// This path must equal the target given to Download.open in rjgxListener, or the
				// installer opens a file that was never written.
				it.setDataAndType(Uri.parse("file:///mnt/sdcard/anmpp.apk"),
						"application/vnd.android.package-archive");
				startActivity(it);
			}
		}, filter);

		// 当一个线程函数运行结束后，跳转到所线程，然后进行ui界面的更新
		mHandler = new Handler() {
			// Runs on the main thread; Execute.run sends what 1 before its one-second pause and
			// what 2 after exec returns, with the output string in obj.
			public void handleMessage(Message msg) {
				if (msg.what == 1) {
					disableButton();
					waitDialog = new ProgressDialog(MainActivity.this);
					// Not cancelable, so the user cannot act while the buttons are disabled and
					// the command runs.
					waitDialog.setCancelable(false);
					waitDialog.setIndeterminate(true);
					waitDialog.setMessage("请稍候...");
					waitDialog.show();
				} else if (msg.what == 2) {
					waitDialog.dismiss();
					enableButton();
					showmsg((String) msg.obj);
				}
			}
		};
		setContentView(R.layout.main);
		// Installs or refreshes the binaries before any button can issue a command.
		checkAnmpp();

		status = (Button) findViewById(R.id.status);
		status.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// report=true shows stderr text as it is, and root=false runs the command directly
				// without su; exec also keeps short output for any command containing "status".
				new Execute(path + "anmpp status", true, false).start();
			}
		});

		start = (Button) findViewById(R.id.start);
		start.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The two-argument constructor runs through su; report=false turns any stderr into
				// a generic error message.
				new Execute(path + "anmpp start", false).start();
			}
		});

		reboot = (Button) findViewById(R.id.reboot);
		reboot.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Execute.start returns at once, so enableButton runs before the command does; the
				// handler's what 1 message disables the buttons again until what 2.
				disableButton();
				new Execute(path + "anmpp reload", false).start();
				enableButton();
			}
		});

		stop = (Button) findViewById(R.id.stop);
		stop.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				disableButton();
				new Execute(path + "anmpp stop", false).start();
				enableButton();
			}
		});

		// 开机自启动设置
		auto = (Button) findViewById(R.id.auto);
		auto.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("WorldReadableFiles")
			public void onClick(View v) {
				// The same preferences file checkAnmpp uses for the binary version.
				data = getSharedPreferences("xiaoyao", Context.MODE_WORLD_READABLE);
				// A missing key reads as false, so the first press offers to turn auto start on.
				boolean auto_start = data.getBoolean("auto_start", false);
				AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
				builder.setTitle("开机自启设置");
				// The dialog offers only the opposite of the stored state; its positive button
				// flips auto_start and commits synchronously.
				if (!auto_start) {
					builder.setMessage(R.string.as_close);
					builder.setPositiveButton("开启", new AlertDialog.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							data.edit().putBoolean("auto_start", true).commit();
							Toast.makeText(MainActivity.this, "开启成功", Toast.LENGTH_SHORT).show();
						}
					});
				} else if (auto_start) {
					builder.setMessage(R.string.as_open);
					builder.setPositiveButton("关闭", new AlertDialog.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							data.edit().putBoolean("auto_start", false).commit();
							Toast.makeText(MainActivity.this, "关闭成功", Toast.LENGTH_SHORT).show();
						}
					});
				}
				builder.setNegativeButton("取消", null);
				builder.show();
			}
		});

		scriptManager = (Button) findViewById(R.id.scriptManager);
		scriptManager.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// 导入新的ACTIVITY
				Intent intent = new Intent();
				intent.setClass(MainActivity.this, ScriptActivity.class);
				MainActivity.this.startActivity(intent);
			}
		});
		gffwzx = (Button) findViewById(R.id.gffwzx);
		// One listener class serves this button and the two buttons inside its dialog, choosing
		// the action by view id.
		gffwzx.setOnClickListener(new gffwzxListener());
	}

	// 创建菜单
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.main, menu);
		return true;
	}

	// 菜单点击事件
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.about:
			// Runs "anmpp version" synchronously on the main thread through exec without root, so
			// the dialog appears only after the process ends.
			showmsg(getResources().getString(R.string.about) + "\n"
					+ new Execute(path + "anmpp version", true, false).exec());
			break;

		case R.id.web:
			Uri myuri = Uri.parse("http://homepage.example/anmpp.php");
			Intent it0 = new Intent(Intent.ACTION_VIEW, myuri);
			startActivity(it0);
			break;

		case R.id.localhost:
			Uri myuri1 = Uri.parse("http://127.0.0.1");
			Intent it1 = new Intent(Intent.ACTION_VIEW, myuri1);
			startActivity(it1);
			break;

		case R.id.exit:
			ActivitysManager.getManager().exit(); // 摧毁
			break;
		}
		// Returns the superclass result for every item, including the ones handled above.
		return super.onOptionsItemSelected(item);
	}

	// 禁用按钮
	private void disableButton() {
		start.setEnabled(false);
		stop.setEnabled(false);
		status.setEnabled(false);
		auto.setEnabled(false);
		reboot.setEnabled(false);
		scriptManager.setEnabled(false);
		gffwzx.setEnabled(false);
	}

	// 激活按钮
	private void enableButton() {
		start.setEnabled(true);
		stop.setEnabled(true);
		status.setEnabled(true);
		auto.setEnabled(true);
		reboot.setEnabled(true);
		scriptManager.setEnabled(true);
		gffwzx.setEnabled(true);
	}

	// 显示信息
	public void showmsg(String msg) {
		TextView tv = new TextView(this);
		tv.setTypeface(Typeface.MONOSPACE);
		tv.setText(msg);
		tv.setTextSize(16);
		AlertDialog.Builder adb = new AlertDialog.Builder(MainActivity.this);
		adb.setTitle("提示");
		adb.setView(tv);
		adb.setPositiveButton("关闭", null);
		adb.show();
	}

	// 核查root权限
	public boolean checkRoot() {
		boolean rooted = false;
		Process process;
		try {
			process = Runtime.getRuntime().exec("su");
			if (process != null) {
				OutputStream outputStream = process.getOutputStream();
				// exit makes the su shell end, so waitFor can return.
				String command = "echo root\n" + "exit\n";
				outputStream.write(command.getBytes());
				outputStream.flush();
				outputStream.close();
				process.waitFor();

				InputStream errStream = process.getErrorStream();
				InputStream inputStream = process.getInputStream();
				StringBuffer rs = new StringBuffer();
				byte[] bs;
				int len = errStream.available();
				if (len > 0) {
					bs = new byte[len];
					errStream.read(bs);
					rs.append(new String(bs));
				}
				len = inputStream.available();
				if (len > 0) {
					bs = new byte[len];
					inputStream.read(bs);
					rs.append(new String(bs));
				}

				errStream.close();
				inputStream.close();

				if (rs.toString().indexOf("root") > -1) {
					rooted = true; // 有root权限
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rooted;
	}

	/*
	 * 更新执行文件：版本号记录在SharedPreferences文件xiaoyao中
	 */
	@SuppressLint("WorldReadableFiles")
	public void checkAnmpp() {
		data = getSharedPreferences("xiaoyao", Context.MODE_WORLD_READABLE);
		String anmpp_version = getResources().getString(R.string.anmpp_version);
		boolean equals = anmpp_version.equals(data.getString("anmpp_version", ""));
		byte[] buf = new byte[2048];
		int len;
		try {
			if (!equals) {
				// 如果有root权限
				if (checkRoot()) {
					// 替换执行文件
					InputStream in = this.getResources().openRawResource(R.raw.anmpp);
					// MODE_PRIVATE replaces any earlier file. The version is saved only after both
					// copies and both chmod calls succeed, so an IOException leaves it unchanged
					// and the next launch copies again.
					OutputStream out = this.openFileOutput("anmpp", Context.MODE_PRIVATE);
					// read returns -1 at the end of the resource, which stops the loop.
					while ((len = in.read(buf)) > 0) {
						out.write(buf, 0, len);
						out.flush();
					}
					in.close();
					out.close();

					// 替换busybox
					in = this.getResources().openRawResource(R.raw.busybox);
					out = this.openFileOutput("busybox", Context.MODE_PRIVATE);
					while ((len = in.read(buf)) > 0) {
						out.write(buf, 0, len);
						out.flush();
					}
					in.close();
					out.close();

					// 设置权限为0755
					Process process = Runtime.getRuntime().exec("chmod 0755 " + path + "anmpp");
					process.waitFor();
					process.destroy();

					process = Runtime.getRuntime().exec("chmod 0755 " + path + "busybox");
					process.waitFor();
					process.destroy();

					// 更新版本数据
					data.edit().putString("anmpp_version", anmpp_version).commit();
					Toast.makeText(this, "数据升级完成！", Toast.LENGTH_SHORT).show();
				} else {
					AlertDialog.Builder ab = new AlertDialog.Builder(this);
					ab.setCancelable(false);
					ab.setTitle("温馨提示");
					ab.setMessage(getResources().getString(R.string.no_root_message));
					ab.setPositiveButton("退出", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialogInterface, int i) {
							// Sends the user to the home screen and finishes, since nothing works
							// without root.
							Intent intent = new Intent(Intent.ACTION_MAIN);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							intent.addCategory(Intent.CATEGORY_HOME);
							startActivity(intent);
							MainActivity.this.finish();
							return;
						}
					});
					ab.show();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	// 执行类
	public class Execute extends Thread {
		private String cmd;
		private boolean report, root;

		public Execute(String cmd, boolean report) {
			// Commands run under su unless the three-argument form says otherwise.
			this(cmd, report, true);
		}

		public Execute(String _cmd, boolean _report, boolean _root) {
			cmd = _cmd;
			report = _report;
			root = _root;
		}

		/**
		 * With root, starts su and writes the command and then exit to its stdin; otherwise
		 * Runtime.exec splits the command line on whitespace and runs it directly. Output is read
		 * only after the process ends. An empty command returns a message without starting
		 * anything, and any exception gives a generic error string.
		 */
		public String exec() {
			String rs = null;
			if (cmd.length() < 1) {
				rs = "命令不能为空";
			} else {
				try {
					Process process;
					if (root) {
						// The command is not passed here; it is written to su's stdin below.
						process = Runtime.getRuntime().exec("su\n");
					} else {
						process = Runtime.getRuntime().exec(cmd);
					}
					if (process != null) {
						// 标准错误
						BufferedReader err = new BufferedReader(
								new InputStreamReader(process.getErrorStream()));
						// 标准输出
						InputStream lis = process.getInputStream();
						BufferedReader dis = new BufferedReader(new InputStreamReader(lis));

						if (root) {
							DataOutputStream dos = new DataOutputStream(process.getOutputStream());
							dos.writeBytes(cmd + "\n");
							dos.flush();
							dos.writeBytes("exit\n");
							dos.flush();
						}
						process.waitFor();

						StringBuffer sf = new StringBuffer();
						String line = err.readLine();
						while (line != null) {
							sf.append(line.trim());
							line = err.readLine();
						}
						// Stderr counts only when its trimmed lines, joined with no separator,
						// exceed one character. Then it wins over stdout: it is returned when
						// report is true, or replaced by a generic error otherwise.
						if (sf.length() > 1) {
							if (report) {
								rs = sf.toString();
							} else {
								rs = "系统工作时发生异常！";
							}
							process.destroy();
							return rs;
						} else {
							line = dis.readLine();
							while (line != null) {
								// Stdout lines are trimmed and joined with newlines, and the whole
								// result is trimmed again below.
								sf.append(line.trim() + "\n");
								line = dis.readLine();
							}
							process.destroy();
							rs = sf.toString().trim();
							// A result under four characters becomes the success message unless
							// the command contains "status". For example, empty output from "anmpp
							// stop" reads as success, while the same from "anmpp status" stays
							// empty.
							if ((rs.length() < 4) && (cmd.indexOf("status") == -1)) {
								rs = "命令执行成功";
							}
						}
					} else {
						rs = "系统工作时发生异常";
					}
				} catch (Exception e) {
					e.printStackTrace();
					rs = "系统工作时发生异常";
				}
			}
			return rs;
		}

		/**
		 * A fresh Message is made for each send, because a Message belongs to the queue once it is
		 * sent.
		 */
		public void run() {
			Message msg = new Message();
			msg.what = 1;
			mHandler.sendMessage(msg);
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			msg = new Message();
			msg.what = 2;
			msg.obj = exec();
			mHandler.sendMessage(msg);
		}
	}

	// 服务菜单监听器
	public class gffwzxListener implements View.OnClickListener {
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.gffwzx:
				if (gffwzxDialog == null) {
					LayoutInflater mLayoutInflater = LayoutInflater.from(MainActivity.this);
					LinearLayout mLayout = (LinearLayout) mLayoutInflater.inflate(
							R.layout.gffwzx, null);

					Button gfzxgg = (Button) mLayout.findViewById(R.id.gfzxgg);
					Button gfrjsj = (Button) mLayout.findViewById(R.id.gfrjsj);
					// Fresh instances are enough because the class keeps no state of its own.
					gfzxgg.setOnClickListener(new gffwzxListener());
					gfrjsj.setOnClickListener(new gffwzxListener());

					AlertDialog.Builder showBuilder = new AlertDialog.Builder(MainActivity.this);
					showBuilder.setTitle(R.string.gffwzx);
					showBuilder.setView(mLayout);
					showBuilder.setPositiveButton("关闭", null);
					gffwzxDialog = showBuilder.create();
				}
				// 显示AlertDialog
				gffwzxDialog.show();
				break;
			case R.id.gfzxgg:
				gffwzxDialog.dismiss();
				if (gfzxggDialog == null) {
					AlertDialog.Builder mBuilder = new AlertDialog.Builder(MainActivity.this);
					mBuilder.setTitle(R.string.gfzxgg);

					WebView mWebView = new WebView(MainActivity.this);
					mWebView.getSettings().setJavaScriptEnabled(true);
					// The user agent carries the apk_version resource, so the notice page sees
					// which build is asking.
					mWebView.getSettings().setUserAgentString(
							"ANMPP:ver=" + getResources().getString(R.string.apk_version));

					// 加载公告网页
					mWebView.loadUrl("http://project.example/notice.php");

					// 点击网页里面的链接还是在当前的webview里跳转
					mWebView.setWebViewClient(new WebViewClient() {
						// Returning true after loadUrl keeps followed links inside this WebView
						// instead of opening a browser.
						public boolean shouldOverrideUrlLoading(WebView view, String url) {
							view.loadUrl(url);
							return true;
						}
					});

					mBuilder.setView(mWebView);
					mBuilder.setPositiveButton("关闭", null);
					gfzxggDialog = mBuilder.create();
				}
				gfzxggDialog.show();
				break;
			case R.id.gfrjsj:
				gffwzxDialog.dismiss();
				try {
					URL url = new URL("http://project.example/files/anmpp.ver");
					HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();
					httpConnection.connect();
					if (httpConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
						InputStream in = httpConnection.getInputStream();
						// Only the first line of the response is read, trimmed and compared with
						// apk_version; a missing line counts as no text.
						String netVer = new BufferedReader(new InputStreamReader(in)).readLine();
						netVer = netVer == null ? "" : netVer.trim();
						String localVer = getResources().getString(R.string.apk_version);
						// Any difference offers the update, not only a higher version.
						if (netVer.equals(localVer)) {
							showmsg( "你的软件不需要更新！");
						} else {
							AlertDialog.Builder mBuilder = new AlertDialog.Builder(MainActivity.this);
							mBuilder.setTitle("软件升级");
							mBuilder.setMessage("本地版本：" + localVer + "\n最新版本：" + netVer);
							mBuilder.setPositiveButton("更新", new rjgxListener());
							mBuilder.setNegativeButton("取消", null);
							mBuilder.show();
						}
					}else{
						showmsg("检查失败！");
					}
				} catch (Exception e) {
						// Any failure, such as a network error, is shown through its exception
						// message.
						showmsg(e.getMessage());
				}
				
				break;
			}
		}
	}

	/**
	 * Saves the apk to the same path that the DownloadFinish receiver in onCreate opens for
	 * install.
	 */
	class rjgxListener implements DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int which) {
			Download down = new Download(MainActivity.this);
			down.open("http://project.example/files/anmpp.apk","/mnt/sdcard/anmpp.apk");
		}
	}
}
