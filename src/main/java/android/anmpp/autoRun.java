/*
 * This background service shows a notification, then runs the anmpp start command as root when the
 * auto_start preference is set. After that it runs every script row flagged boot=1 in the xiaoyao
 * table, one at a time. All of this happens synchronously inside onCreate, and each command waits
 * for its process to end. onStart then removes the notification and stops the service.
 */
package android.anmpp;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.IBinder;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class autoRun extends Service {
	private Process pid = null;
	private Notification notify;
	private NotificationManager notifition;
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		notifition = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		notify = new Notification(R.drawable.ic_launcher, getResources().getString(R.string.service_start),System.currentTimeMillis());
		Intent intent = new Intent(this, MainActivity.class);
		PendingIntent pendingintent = PendingIntent.getActivity(this, 1,intent, 0);
		// The preferences file xiaoyao holds the auto_start flag; when the flag is absent it
		// defaults to false and the start step is skipped.
		SharedPreferences data = getSharedPreferences("xiaoyao", MODE_WORLD_READABLE);
		notify.setLatestEventInfo(this, getResources().getString(R.string.service_start),"点此进入超级主机", pendingintent);
		notifition.notify(0, notify);
		
		if (data.getBoolean("auto_start",false)){
			try {
				Log.d("Anmpp", "Service is start!");
				notify.tickerText = "启动ANMPP免流环境";
				notify.when = System.currentTimeMillis();
				notifition.notify(0, notify);
				// The command goes to su's stdin and exit closes that shell, so waitFor returns
				// once the start command has finished.
				pid = Runtime.getRuntime().exec("su\n");
				DataOutputStream out = new DataOutputStream(pid.getOutputStream());
				out.writeBytes("/data/data/android.anmpp/files/anmpp start\n");
				out.flush();
				out.writeBytes("exit\n");
				out.flush();
				pid.waitFor();
				pid.destroy();
				pid = null;
			} catch (IOException e) {
				e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		String sh_path = "/data/data/android.anmpp/sh";
		String initCode = "export PATH=/data/data/android.anmpp/files:$PATH\n";
		String execCode = "/system/bin/sh "+sh_path + "\n";
		SQLite sqlite = new SQLite(this);
		SQLiteDatabase db= sqlite.getReadableDatabase();
		// Each row gives a name, a command path and a root flag, where 1 means the command runs
		// through su.
		Cursor scripts = db.query("xiaoyao", new String[] { "name","path","root" }, "boot=1", null, null,null, null);
		while (scripts.moveToNext()) {
			Log.d("Anmpp", "exec " + scripts.getString(0));
			notify.tickerText = "执行："+scripts.getString(0);
			notify.when = System.currentTimeMillis();
			notifition.notify(0, notify);
			
			String path = scripts.getString(1);
			boolean useRoot = scripts.getInt(2)==1;
			// Output is sent to /dev/null because nothing reads the process streams. The shared
			// script file is rewritten for each row, so the rows must run one after another, as
			// they do here.
			String shellCode = path + " >/dev/null 2>&1\n";
			try { 
			FileOutputStream fileOutputStream = new FileOutputStream(sh_path);
			fileOutputStream.write((initCode+shellCode).getBytes()); 
			fileOutputStream.close();  

			if(useRoot){
				pid = Runtime.getRuntime().exec("su\n");
				OutputStream out = pid.getOutputStream();
				out.write(execCode.getBytes());
				out.flush();
				out.close();
			}else {
				pid = Runtime.getRuntime().exec(execCode);
			}
			pid.waitFor();
			pid = null;
		} catch (Exception e){ 
			e.printStackTrace();
		}
		}
		scripts.close();
		db.close();
		Log.d("Anmpp", "Finish exec script");
		super.onCreate();
	}
	

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		// Cancels notification 0 posted in onCreate; stopSelf(1) stops the service only if 1 is
		// the most recent start id.
		notifition.cancel(0);
		autoRun.this.stopSelf(1);
	}
	
}
