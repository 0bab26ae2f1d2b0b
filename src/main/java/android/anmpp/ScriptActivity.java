/*
 * Lists shell scripts from a core and a user directory under the app's files folder, lets the user
 * run, edit, delete and export them, and rebuilds the core set from a zip archive unpacked with
 * busybox. Per-script metadata (name, path, root and boot flags) lives in table "xiaoyao" of the
 * SQLite helper, while list rows built by scanFile carry only name, path, core flag and a type
 * label. A background Runnable unpacks the archive and reports to the UI-thread handler with codes
 * 203, 205, 206, then 200, or 204 and 0 on failure. The tapped row is kept in data, which the
 * pop-menu button methods and the save listener read.
 */
package android.anmpp;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScriptActivity extends BackgroundActivty implements
	OnItemClickListener {

	private ListView scriptListView;
	private SimpleAdapter simpleAdapter;
	/**
	 * Backing list of the adapter; scanFile clears and refills this same instance so the adapter
	 * stays bound to it. Each row has keys name, path, core and type.
	 */
	private List<Map<String, Object>> filesData;
	private final String core_script_path = "/data/data/android.anmpp/files/scripts/core";
	private final String user_script_path = "/data/data/android.anmpp/files/scripts/user";
	private final String temp_script_path = "/data/data/android.anmpp/files/scripts/temp";
	/**
	 * Archive to unpack, set before downloadTask runs; the task reuses it for the index file and
	 * resets it to null at the end, so a later remote run falls back to temp/script.zip.
	 */
	protected File pendingFile;
	/**
	 * Row chosen by the last onItemClick; scriptEdit, scriptDel, scriptExec, scriptExport and the
	 * save listener all read it.
	 */
	private Map<String, Object> data;

	/**
	 * onCreate prompts for an update when the stored last-update time is older than this.
	 */
	private final long interval = DateUtils.WEEK_IN_MILLIS;// 更新间隔
	private SharedPreferences sp;
	private final String logCatTag = "ANMPP";

	private PopupWindow popMenu;

	private Button scriptEdit;
	private Button scriptDel;
	private Button scriptExec;
	private Button scriptExport;

	/**
	 * Replaced by the label of the chosen radio button; a value without "http" is treated as a
	 * local archive path.
	 */
	private String script_download_url = "http://download.example/script.zip";
	private ProgressDialog progressDialog;

	private Handler handler;
	private Runnable downloadTask;
	private SQLite sqlite;
	private final String busybox_path = "/data/data/android.anmpp/files/busybox";

	private Animation pop_menu_anim;

	private ScrollView editLayout = null;
	private Button save;
	private Button cancel;

	/**
	 * Mirror the two check boxes through their listeners; the save listener writes these into the
	 * boot and root columns.
	 */
	private boolean isUseRoot = false;
	private boolean isUseBoot = false;
	/**
	 * True only while the dialog was opened by scriptEdit, so save updates the row keyed by the
	 * old name instead of inserting.
	 */
	private boolean isEdit = false;

	private EditText scriptName;
	private EditText scriptValue;
	private CheckBox useBoot;
	private CheckBox useRoot;

	private Dialog dialog;
	private Builder showView;
	private LinearLayout popMenuLayout;

	/**
	 * Touch coordinates used to detect the swipe gesture on the list.
	 */
	private float downX;
	private float downY;
	private float moveX;
	private float moveY;

	@SuppressLint("HandlerLeak")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Registers with ActivitysManager so the exit menu item can close this activity too.
		ActivitysManager.getManager().add(this);
		setContentView(R.layout.script_list);

		// Must run before scanFile, which calls listFiles on these directories and relies on them
		// existing.
		this.createPath();

		try {

			pop_menu_anim = AnimationUtils.loadAnimation(
					getApplicationContext(), R.anim.pop_menu);

			scriptListView = (ListView) this.findViewById(R.id.scriptListView);
			this.scanFile();

			simpleAdapter = new SimpleAdapter(this, filesData, R.layout.script,
					new String[] { "name", "type" }, new int[] {
							R.id.script_name, R.id.script_type });
			scriptListView.setAdapter(simpleAdapter);
			scriptListView.setOnItemClickListener(this);
			// A horizontal swipe to the right goes back to MainActivity
			scriptListView.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Only a matching ACTION_UP consumes the event; everything else falls through
					// so normal list scrolling and item clicks still work.
					boolean handled = false;
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						downX = event.getX();
						downY = event.getY();
						break;
					case MotionEvent.ACTION_UP:
						moveX = event.getX() - downX;
						moveY = event.getY() - downY;
						// Example: down at (100, 200), up at (190, 230) gives moveX 90 > 80 and
						// moveY 30 inside ±60, so MainActivity opens; an up at (190, 290) gives
						// moveY 90 and is ignored.
						if (moveX > 80 && moveY < 60 && moveY > -60) {
							Intent intent = new Intent();
							intent.setClass(getApplicationContext(),
									MainActivity.class);
							ScriptActivity.this.startActivity(intent);
							handled = true;
						}
						break;
					}
					return handled;
				}
			});

			sqlite = new SQLite(getApplicationContext());

			// Created on the UI thread so downloadTask, running on another thread, can touch
			// dialogs and the list only through these messages.
			handler = new Handler() {
				public void handleMessage(Message msg) {
					try {
						switch (msg.what) {
						// Success: rescans, refreshes the list and stores the time so the update
						// prompt stays away for another interval.
						case 200:
							progressDialog.dismiss();
							scanFile();
							simpleAdapter.notifyDataSetChanged();
							sp.edit()
									.putLong("script_lastUpdate",
											System.currentTimeMillis()).commit();
							showMsg("列表更新成功！");
							break;
						// Error text arrives in obj; the null check covers a failure before any
						// progress dialog exists.
						case 0:
							if (progressDialog != null) {
								progressDialog.dismiss();
							}
							String msgInfo = (String) msg.obj;
							showMsg(msgInfo);
							break;
						case 203:
							// A new dialog per run, left indeterminate until code 205 supplies the
							// entry count.
							progressDialog = new ProgressDialog(
									ScriptActivity.this);
							progressDialog.setIndeterminate(true);
							progressDialog.setMessage("解压中……");
							progressDialog
									.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
							progressDialog.setCancelable(false);
							progressDialog.show();
							break;
						case 204:
							progressDialog.dismiss();
							showMsg("解压失败");
							break;
						case 205:
							// arg1 is the number of valid entries read from the archive's index
							// file.
							int max = msg.arg1;
							progressDialog.setIndeterminate(false);
							progressDialog.setMax(max);
							progressDialog.setMessage("配置中……");
							break;
						case 206:
							// arg1 is how many entries have been registered so far.
							int len = msg.arg1;
							progressDialog.setProgress(len);
							break;
						}
						super.handleMessage(msg);
					} catch (Exception e) {
						showMsg(e.getMessage());
					}
				}
			};
		} catch (Exception e) {
			Log.e("e", e.getMessage());
		}

		// Assigned after the handler exists but before any message can reach case 200, which
		// writes to it.
		sp = getSharedPreferences("xiaoyao", MODE_PRIVATE);

		// The default 0 means a first launch always prompts, since 0 plus one week is far in the
		// past.
		long lastUpdate = sp.getLong("script_lastUpdate", 0);
		if (lastUpdate + interval < System.currentTimeMillis()) {
			this.toDownloadScript();
		}

	}

	/**
	 * Creates the core, user and temp directories, and runs the busybox chmod only when at least
	 * one had to be created.
	 */
	private void createPath() {
		File f1 = new File(core_script_path);
		File f2 = new File(user_script_path);
		File f3 = new File(temp_script_path);
		boolean createStatus = false;
		if (!f1.exists()) {
			f1.mkdirs();
			createStatus = true;
		}
		if (!f2.exists()) {
			f2.mkdirs();
			createStatus = true;
		}
		if (!f3.exists()) {
			f3.mkdirs();
			createStatus = true;
		}
		if (createStatus) {
			try {
				Process process = Runtime.getRuntime().exec(
						busybox_path + " chmod -R 0755 "
								+ "/data/data/android.anmpp/files/scripts"
								+ " " + "/data/data/android.anmpp/files/scripts"
								+ "/*\n");
				process.waitFor();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void toast(String msg, int time) {
		Toast.makeText(this, msg, time).show();
	}

	/**
	 * Rebuilds filesData with core scripts first, then user scripts, each group sorted; if both
	 * are empty a single placeholder row is added.
	 */
	private void scanFile() {
		String type_user = this.getResources().getString(R.string.user_script);
		String type_core = this.getResources().getString(R.string.core_script);

		File file = new File(core_script_path);
		if (filesData == null) {
			filesData = new ArrayList<Map<String, Object>>();
		} else {
			filesData.clear();
		}
		File[] files = file.listFiles();
		int len = files.length;
		if (len > 0) {
			// File ordering compares pathnames, and all entries share one parent, so this sorts by
			// file name.
			Arrays.sort(files);
			for (File f : files) {
				Map<String, Object> fileMap = new HashMap<String, Object>();
				fileMap.put("name", f.getName());
				fileMap.put("path", f.getPath());
				fileMap.put("core", true);
				fileMap.put("type", type_core);
				filesData.add(fileMap);
			}
		}
		file = new File(user_script_path);
		files = file.listFiles();
		len = files.length;
		if (len > 0) {
			Arrays.sort(files);
			for (File f : files) {
				Map<String, Object> fileMap = new HashMap<String, Object>();
				fileMap.put("name", f.getName());
				fileMap.put("path", f.getPath());
				fileMap.put("core", false);
				fileMap.put("type", type_user);
				filesData.add(fileMap);
			}
		}

		// Placeholder row has an empty path, which onItemClick treats as a request to update, and
		// no type key, so its type column stays blank.
		if (filesData.size() < 1) {
			Map<String, Object> fileMap = new HashMap<String, Object>();
			fileMap.put("name", this.getResources().getString(R.string.not_script_file));
			fileMap.put("path", "");
			fileMap.put("core", false);
			filesData.add(fileMap);
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.script, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		// Copies every user script into the export folder, overwriting same-named files, with one
		// toast per copied file.
		case R.id.exportAll:
			try {
				File userFile = new File(user_script_path);
				File export = new File("/mnt/sdcard/anmpp/export");
				if (!export.exists()) {
					export.mkdirs();
				}

				for (File f : userFile.listFiles()) {
					File outfile = new File(export, f.getName());
					if (!outfile.exists()) {
						outfile.createNewFile();
					}
					BufferedInputStream bis = new BufferedInputStream(
							new FileInputStream(f));
					FileOutputStream fos = new FileOutputStream(outfile);

					// Copies in 1024-byte chunks until read returns -1.
					byte[] b = new byte[1024];
					while (true) {
						int len = bis.read(b);
						if (len == -1) {
							break;
						}
						fos.write(b, 0, len);
					}
					fos.flush();
					bis.close();
					fos.close();
					this.toast("导出成功", Toast.LENGTH_SHORT);
				}
			} catch (Exception e) {
				showMsg(e.getMessage());
			}

			break;
		case R.id.download:
			this.showSelectUrl();
			break;
		case R.id.exit:
			ActivitysManager.getManager().exit();
			break;
		// The dialog is built once and reused; clearing the fields and isEdit makes save insert a
		// new script.
		case R.id.add:
			try {
				if (showView == null) {
					showView = new AlertDialog.Builder(this);
					showView.setView(this.getEditLayout());
					dialog = showView.create();
				}
				isEdit = false;
				scriptName.setText("");
				scriptValue.setText("");
				useBoot.setChecked(false);
				useRoot.setChecked(false);
				dialog.show();
			} catch (Exception e) {
				showMsg(e.getMessage());
			}
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * local skips the network check; the Runnable is shared by both paths and is either started
	 * directly on a new thread or handed to Download with the temp target path.
	 */
	private void downloadScript(final boolean local) {
		boolean connetion = local || this.canConnetion();
		if (connetion) {
			File file = new File(core_script_path);
			if (!file.exists()) {
				file.mkdirs();
			}

			downloadTask = new Runnable() {
				public void run() {
					try {
						// Null when handed to Download, so the task falls back to the same temp
						// path Download was given.
						if (pendingFile == null) {
							pendingFile = new File(temp_script_path,
									"script.zip");
						}
						Message msg = new Message();
						// First message, so the progress dialog exists before codes 205 and 206
						// arrive.
						msg.what = 203;
						handler.sendMessage(msg);

						SQLiteDatabase db = sqlite.getWritableDatabase();

						File file = new File(core_script_path);
						// Removes every current core script and its table row, so after the unpack
						// the core set reflects only the archive.
						for (File f : file.listFiles()) {
							f.delete();
							db.delete("xiaoyao", "path=?",
									new String[] { f.getPath() });
						}

						String cmd = busybox_path + " unzip -ox "
								+ pendingFile.getPath() + " -d "
								+ core_script_path + "\n";
						Process process = Runtime.getRuntime().exec(cmd);
						process.waitFor();
						// The archive is deleted after the unpack, including a local one the user
						// picked.
						pendingFile.delete();

						// The archive must carry this index file; without it the run ends with
						// code 204.
						pendingFile = new File(core_script_path + "/.scripts");

						if (!pendingFile.exists()) {
							msg = new Message();
							msg.what = 204;
							handler.sendMessage(msg);
							return;
						}
						List<String[]> list = new ArrayList<String[]>();
						BufferedReader bref = new BufferedReader(
								new InputStreamReader(new FileInputStream(
										pendingFile)));
						String tempStr;
						try {
							while ((tempStr = bref.readLine()) != null) {
								tempStr = tempStr.trim();
								if (tempStr.equals("")) {
									continue;
								}
								// Each line is "name root boot" split on single spaces; "a.sh true
								// false" gives name a.sh, root true, boot false. Lines without
								// exactly three fields, or whose name contains '/', are skipped,
								// so every entry names a file directly in the core directory.
								String[] temp = tempStr.split(" ");
								if (temp.length != 3 || temp[0].indexOf('/') != -1) {
									continue;
								}
								list.add(temp);
							}
						} finally {
							bref.close();
						}
						// Deleted so scanFile, which lists hidden files too, does not show it as a
						// script.
						pendingFile.delete();

						int size = list.size();
						msg = new Message();
						msg.arg1 = size;
						msg.what = 205;
						handler.sendMessage(msg);
						// The pauses add at least 1 s plus 100 ms per entry, e.g. 20 entries take
						// 3 s or more.
						Thread.sleep(1000);
						int count = 0;
						for (String[] tempArr : list) {
							ContentValues cv = new ContentValues();
							cv.put("name", tempArr[0]);
							cv.put("path", core_script_path + "/" + tempArr[0]);
							// Only the exact text "true" sets a flag; anything else stores false,
							// which scriptExec reads back with getInt(...) == 1.
							cv.put("root", tempArr[1].equals("true"));
							cv.put("boot", tempArr[2].equals("true"));
							db.insert("xiaoyao", null, cv);

							String[] excute = { busybox_path, "chmod", "0770",
									core_script_path + "/" + tempArr[0] };
							Runtime.getRuntime().exec(excute).waitFor();
							++count;
							msg = new Message();
							msg.arg1 = count;
							msg.what = 206;
							handler.sendMessage(msg);
							Thread.sleep(100);
						}

						msg = new Message();
						msg.what = 200;
						handler.sendMessage(msg);
						pendingFile = null;
					} catch (Exception e) {
						Message msg = new Message();
						msg.what = 0;
						msg.obj = e.getMessage();
						handler.sendMessage(msg);
					}
				}
			};

			if (local) {
				pendingFile = new File(script_download_url);
				new Thread(downloadTask).start();
			} else {
				pendingFile = null;
				new Download(this).open(script_download_url,
						temp_script_path + "/script.zip", downloadTask);
			}
		}

	}

	/**
	 * The positive button decides local versus remote by whether script_download_url contains
	 * "http".
	 */
	public void showSelectUrl() {
		Builder mBuilder = new Builder(this);
		mBuilder.setTitle("选择下载节点:");
		mBuilder.setView(LayoutInflater.from(this).inflate(
				R.layout.select_download_url, null));
		mBuilder.setPositiveButton("下载", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface arg0, int arg1) {

				if (script_download_url.indexOf("http") == -1) {
					// 如果 是本地
					downloadScript(true);
				} else {
					downloadScript(false);
				}

			}
		});
		mBuilder.setNegativeButton("取消", null);
		mBuilder.show();
	}

	/**
	 * Public one-View signature, the form Android uses for an XML onClick handler; it copies the
	 * clicked RadioButton's label into script_download_url.
	 */
	public void downloadScriptUrlSet(View view) {
		RadioButton rbtn = (RadioButton) view;
		script_download_url = rbtn.getText().toString();
	}

	/**
	 * True when an active network is available, with a toast warning on mobile data; otherwise a
	 * dialog explains that no network was found.
	 */
	private boolean canConnetion() {
		boolean result = false;
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			NetworkInfo netInfo = cm.getActiveNetworkInfo();
			if (netInfo != null && netInfo.isAvailable()) {
				if (netInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
					this.toast("温馨提示:你正在使用的是移动网络，请注意流量的使用！", Toast.LENGTH_SHORT);
				}
				result = true;
			}
		}
		if (!result) {
			this.showMsg("没有检测到可用网络，请检查网络是否已经打开！");
		}
		return result;
	}

	/**
	 * Confirmation step that leads to showSelectUrl; used on a stale list and when the placeholder
	 * row is tapped.
	 */
	private void toDownloadScript() {
		Builder ab = new AlertDialog.Builder(this);
		ab.setTitle("列表更新");
		ab.setMessage("是否需要更新核心脚本列表？");
		ab.setPositiveButton("更新", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				showSelectUrl();
			}
		});
		ab.setNegativeButton("取消", null);
		ab.show();
	}

	/**
	 * Core rows only offer execution through a confirm dialog, the placeholder row offers an
	 * update, and user rows open the pop menu centred over the list.
	 */
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view,
			int position, long itemId) {

		// The pop menu views are inflated once and reused for every tap.
		if (popMenuLayout == null) {
			popMenuLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.pop_menu,
					null);
			scriptEdit = (Button) popMenuLayout.findViewById(R.id.scriptEdit);
			scriptDel = (Button) popMenuLayout.findViewById(R.id.scriptDel);
			scriptExec = (Button) popMenuLayout.findViewById(R.id.scriptExec);
			scriptExport = (Button) popMenuLayout.findViewById(R.id.scriptExport);
		}
		data = filesData.get(position);
		// The placeholder row also sets core, so this cast always has a value to unbox.
		boolean isCore = (Boolean) data.get("core");
		String path = (String) data.get("path");

		if (isCore) {
			Builder ab = new Builder(this);
			ab.setTitle("核心脚本操作");
			ab.setMessage("这个脚本属于核心脚本，仅提供执行操作，请确认是否需要执行！");
			ab.setPositiveButton("执行", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					scriptExec(null);
				}
			});
			ab.setNegativeButton("取消", null);
			ab.show();
		} else if (path.equals("")) {
			this.toDownloadScript();
		} else {
			scriptExec.setEnabled(true);
			scriptExport.setEnabled(true);
			scriptDel.setEnabled(true);
			scriptEdit.setEnabled(true);
			if (popMenu == null) {
				popMenu = new PopupWindow(getApplicationContext());
				popMenu.setContentView(popMenuLayout);
				popMenu.setTouchable(true);
				popMenu.setOutsideTouchable(true);
				popMenu.setFocusable(true);
				popMenu.setBackgroundDrawable(this.getResources().getDrawable(
						R.color.pop_background));
				popMenu.setWidth(LayoutParams.WRAP_CONTENT);
				popMenu.setHeight(LayoutParams.WRAP_CONTENT);

			}
			// The animation is replayed on every show.
			popMenuLayout.startAnimation(pop_menu_anim);
			popMenu.showAtLocation(scriptListView, Gravity.CENTER, 0, 0);
		}

	}

	/**
	 * Reads the file in 100-character chunks, fills the shared edit dialog and looks up boot and
	 * root by file name; if the table has no row for it, getInt throws and the error dialog is
	 * shown instead.
	 */
	public void scriptEdit(View view) {
		try {
			popMenu.dismiss();
			if (data == null) {
				this.toast("文件不存在", Toast.LENGTH_SHORT);
			} else {
				String path = (String) data.get("path");
				File file = new File(path);
				if (file.exists()) {
					FileReader fr = new FileReader(file);
					char[] b = new char[100];
					StringBuffer sb = new StringBuffer(100);
					int len;
					while (true) {
						len = fr.read(b);
						if (len == -1) {
							fr.close();
							if (showView == null) {
								showView = new AlertDialog.Builder(this);
								showView.setView(this.getEditLayout());
								dialog = showView.create();
							}
							String fileName = file.getName();
							scriptName.setText(fileName);
							scriptValue.setText(sb.toString());

							SQLiteDatabase db = sqlite.getReadableDatabase();
							Cursor cursor = db.query("xiaoyao", new String[] {
									"boot", "root" }, "name=?",
									new String[] { fileName }, null, null,
									null, "1");

							cursor.moveToFirst();
							isUseBoot = cursor.getInt(0) == 1;
							isUseRoot = cursor.getInt(1) == 1;
							cursor.close();

							useBoot.setChecked(isUseBoot);
							useRoot.setChecked(isUseRoot);

							dialog.show();
							// Set so the following save updates the existing row keyed by the old
							// name.
							isEdit = true;
							break;
						} else {
							sb.append(new String(b, 0, len));
						}
					}
				} else {
					this.toast("文件不存在", Toast.LENGTH_SHORT);
				}
			}
		} catch (Exception e) {
			showMsg(e.getMessage());
		}

	}

	/**
	 * Deletes the selected file, then every table row with that name, then rescans the list; the
	 * table is untouched if the file delete fails.
	 */
	public void scriptDel(View view) {
		try {
			popMenu.dismiss();
			if (data == null) {
				this.toast("文件不存在", Toast.LENGTH_SHORT);
			} else {
				String path = (String) data.get("path");
				File file = new File(path);
				if (!file.exists()) {
					this.toast("文件不存在", Toast.LENGTH_SHORT);
				} else {
					if (file.delete()) {
						SQLiteDatabase db = sqlite.getWritableDatabase();
						db.delete("xiaoyao", "name=?",
								new String[] { file.getName() });

						this.toast("文件删除成功", Toast.LENGTH_SHORT);
						this.scanFile();
						simpleAdapter.notifyDataSetChanged();
					} else {
						this.toast("文件删除失败", Toast.LENGTH_SHORT);
					}
				}
			}
		} catch (Exception e) {
			showMsg(e.getMessage());
		}
	}

	/**
	 * Called with a null view from the core-script confirm dialog. Path and root come from the
	 * table by name, not from the row, and an unknown name makes getString throw into the error
	 * dialog.
	 */
	public void scriptExec(View view) {
		try {
			if (popMenu != null && popMenu.isShowing()) {
				popMenu.dismiss();
			}

			String name = (String) data.get("name");
			SQLiteDatabase db = sqlite.getReadableDatabase();
			Cursor cursor = db
					.query("xiaoyao",
							new String[] { "path", "root" }, "name=?",
							new String[] { name }, null, null, null);
			cursor.moveToFirst();
			String path = cursor.getString(0);
			boolean root = cursor.getInt(1) == 1;
			cursor.close();

			boolean isCore = (Boolean) data.get("core");
			Intent intent = new Intent();
			Bundle bdl = new Bundle();
			bdl.putBoolean("isCore", isCore);
			bdl.putBoolean("root", root);
			bdl.putString("path", path);
			intent.putExtras(bdl);
			intent.setClass(getApplicationContext(), ShellExecute.class);
			this.startActivity(intent);
		} catch (Exception e) {
			showMsg(e.getMessage());
		}
	}

	/**
	 * Copies the selected script into the export folder, overwriting a file of the same name.
	 */
	public void scriptExport(View view) {
		try {
			popMenu.dismiss();
			String path = (String) data.get("path");
			File infile = new File(path);
			File export = new File("/mnt/sdcard/anmpp/export");
			if (!export.exists()) {
				export.mkdirs();
			}
			File outfile = new File(export, infile.getName());
			if (!outfile.exists()) {
				outfile.createNewFile();
			}
			BufferedInputStream bis = new BufferedInputStream(
					new FileInputStream(infile));
			FileOutputStream fos = new FileOutputStream(outfile);

			byte[] b = new byte[1024];
			while (true) {
				int len = bis.read(b);
				if (len == -1) {
					break;
				}
				fos.write(b, 0, len);
			}
			fos.flush();
			bis.close();
			fos.close();
			this.toast("导出成功", Toast.LENGTH_SHORT);
		} catch (Exception e) {
			showMsg(e.getMessage());
		}
	}

	/**
	 * Builds the edit dialog content once and wires its listeners; the add menu item and
	 * scriptEdit call it before touching scriptName, scriptValue or the check boxes.
	 */
	public ScrollView getEditLayout() {
		if (editLayout == null) {
			editLayout = (ScrollView) getLayoutInflater().inflate(
					R.layout.edit_script, null);
			scriptName = (EditText) editLayout.findViewById(R.id.scriptName);
			scriptValue = (EditText) editLayout
					.findViewById(R.id.scriptValue);
			useBoot = (CheckBox) editLayout.findViewById(R.id.useBoot);
			useRoot = (CheckBox) editLayout.findViewById(R.id.useRoot);

			save = (Button) editLayout.findViewById(R.id.save);
			save.setOnClickListener(new OnClickListener() {
				public void onClick(View arg0) {
					String name = scriptName.getText().toString().trim();
					String oldName = "";
					if (isEdit) {
						oldName = (String) data.get("name");
					}
					if (name.length() < 1) {
						toast("请输入脚本名称！", Toast.LENGTH_SHORT);
					} else {
						// Only letters, digits, underscore, hyphen and dot are allowed.
						if (!name.matches("^[\\w\\-\\.]+$")) {
							toast("脚本文件名不允许存在特殊字符！", Toast.LENGTH_SHORT);
						} else {
							String value = scriptValue.getText().toString();
							if (value.length() < 1) {
								toast("请输入脚本内容！", Toast.LENGTH_SHORT);
							} else {
								// ".sh" is appended when missing, e.g. "backup" is saved as
								// "backup.sh".
								if (!name.matches("^.*\\.sh$")) {
									name = name + ".sh";
								}
								File file = new File(user_script_path, name);
								// An existing file blocks the save unless this is an edit keeping
								// the same name; editing "a.sh" and typing "a" becomes "a.sh" and
								// overwrites.
								if (file.exists() && !(isEdit && name.equals(oldName))) {
									toast("文件名已经存在", Toast.LENGTH_SHORT);
								} else {
									if (isEdit) {
										// On rename the old file is removed; its table row is
										// updated below through the oldName key.
										if (!name.equals(oldName)) {
											File f = new File(user_script_path,
													oldName);
											f.delete();
										}
									}
									dialog.dismiss();
									try {
										FileOutputStream out = new FileOutputStream(
												file);
										out.write(value.getBytes());
										out.flush();
										out.close();

										SQLiteDatabase sql = sqlite
												.getWritableDatabase();
										ContentValues values = new ContentValues();
										values.put("name", name);
										values.put("path", file.getPath());
										values.put("boot", isUseBoot ? 1 : 0);
										values.put("root", isUseRoot ? 1 : 0);
										if (isEdit) {
											sql.update("xiaoyao", values,
													"name=?",
													new String[] { oldName });
											isEdit = false;
											// Only a rename changes the list rows, so content-only
											// edits skip the rescan.
											if (!name.equals(oldName)) {
												scanFile();
												simpleAdapter
														.notifyDataSetChanged();
											}
										} else {
											sql.insert("xiaoyao", "", values);
											scanFile();
											simpleAdapter
													.notifyDataSetChanged();
										}

										// Sets the script executable without waiting for the
										// process to finish.
										Runtime.getRuntime().exec(
												"chmod 0755 " + file.getPath()
														+ "\n");
										toast("脚本保存成功！", Toast.LENGTH_SHORT);
									} catch (Exception e) {
										Log.e(logCatTag, e.getMessage());
										showMsg(e.getMessage());
									}
								}
							}
						}
					}

				}
			});

			cancel = (Button) editLayout.findViewById(R.id.cancel);
			cancel.setOnClickListener(new OnClickListener() {
				public void onClick(View arg0) {
					if (dialog.isShowing()) {
						dialog.dismiss();
					}
				}
			});

			// Keep isUseBoot and isUseRoot in sync with the boxes, including when scriptEdit calls
			// setChecked.
			useBoot.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton arg0,
						boolean isChecked) {
					isUseBoot = isChecked;
				}
			});

			useRoot.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton arg0,
						boolean isChecked) {
					isUseRoot = isChecked;
				}
			});

		}
		return editLayout;
	}

	/**
	 * Modal alert with a single close button, used for errors and status text throughout.
	 */
	private void showMsg(String msg) {
		Builder showMsg = new AlertDialog.Builder(this);
		showMsg.setTitle("提示");
		showMsg.setMessage(msg);
		showMsg.setPositiveButton("关闭", null);
		showMsg.show();
	}
}
