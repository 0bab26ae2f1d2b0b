/*
 * Downloads a URL to a local file on a worker thread and reports progress through a dialog driven
 * by messages to a Handler. The worker first posts code 201 to build the dialog. It then posts 202
 * per chunk with total and received bytes, and finally 200 to dismiss the dialog or 0 with text
 * for an error box. Because all codes go to one handler queue in send order, the dialog exists
 * before any later code is handled. Completion runs the callback if one is set, otherwise it
 * broadcasts an intent.
 */
package android.anmpp;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

@SuppressLint("HandlerLeak")
public class Download {
	private Context mContext;
	private String urlString, savePath;
	private ProgressDialog progressDialog;
	private Handler handler;
	private Runnable callbackRunnable;

	public Download(Context context) {
		mContext = context;
		// The no-argument Handler binds to the constructing thread's Looper, so this object must
		// be built on a thread that has one, normally the UI thread, where the dialogs are then
		// touched.
		handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 200:
					progressDialog.dismiss();
					break;
				case 201:
					progressDialog = new ProgressDialog(mContext);
					progressDialog.setTitle("正在下载");
					progressDialog.setMessage("准备下载……");
					progressDialog.setMax(100);
					progressDialog.setProgress(0);
					progressDialog.setIndeterminate(false);
					progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					progressDialog.setCancelable(false);

					progressDialog.show();
					break;
				case 202:
					int fileSize = msg.arg1;
					int download = msg.arg2;
					if(fileSize==download){
						progressDialog.setMessage("下载完成");
					}else progressDialog.setMessage("下载中……");
					// Multiplies as long so a large byte count cannot overflow int; 51200 of
					// 102400 bytes gives 5120000 / 102400 = 50.
					int progress = (int) (download * 100L / fileSize);
					progressDialog.setProgress(progress);
					break;
				case 0:
					progressDialog.dismiss();

					String info = (String) msg.obj;
					AlertDialog.Builder mBuilder = new AlertDialog.Builder(
							mContext);
					mBuilder.setTitle("提示");
					mBuilder.setMessage(info);
					mBuilder.setPositiveButton("关闭", null);
					mBuilder.show();
					break;
				}
			}

		};
	}

	public void open(String url, String path) {
		urlString = url;
		savePath = path;
		Thread thread = new Thread() {

			@Override
			public void run() {
				try {
					Message msg = new Message();
					msg.what = 201;
					handler.sendMessage(msg);
					// 创建URL对象
					URL url = new URL(urlString);
					// 打开远程链接
					HttpURLConnection httpConn = (HttpURLConnection) url
							.openConnection();
					// 设置连接超时
					httpConn.setConnectTimeout(30000);
					// 连接
					httpConn.connect();
					if (httpConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
						// 获取远程文件大小
						int fileSize = httpConn.getContentLength();
						// 读取远程文件输入流
						InputStream inputStream = httpConn.getInputStream();
						// 判断是否连接成功
						if (inputStream != null) {
							// 读取
							File file = new File(savePath);
							FileOutputStream out = new FileOutputStream(file);
							int download = 0;
							// Copies in chunks of up to 2048 bytes, sending one progress message
							// and pausing 50 ms after each, so updates arrive at most about 20 per
							// second.
							byte[] buff = new byte[2 * 1024];
							int len = 0;
							while ((len = inputStream.read(buff)) != -1) {
								out.write(buff, 0, len);
								download += len;
								msg = new Message();
								msg.arg1 = fileSize;
								msg.arg2 = download;
								msg.what = 202;
								handler.sendMessage(msg);
								Thread.sleep(50);

							}
							inputStream.close();
							out.close();
							httpConn.disconnect();
							msg = new Message();
							msg.what = 200;
							handler.sendMessage(msg);
							// Runs on the download thread, not the UI thread, and 200 has only
							// been queued at this point.
							if (callbackRunnable != null) {
								callbackRunnable.run();
							} else {
								Intent intent = new Intent();
								intent.setAction("DownloadFinish");
								mContext.sendBroadcast(intent);
							}

						} else {
							msg = new Message();
							msg.what = 0;
							msg.obj = "下载失败了";
							handler.sendMessage(msg);
							httpConn.disconnect();
						}

					} else {
						msg = new Message();
						msg.what = 0;
						msg.obj = "下载失败了！\n" + httpConn.getResponseMessage();
						handler.sendMessage(msg);
						httpConn.disconnect();
					}
				} catch (Exception e) {
					Message msg = new Message();
					msg.what = 0;
					msg.obj = "下载失败了！\n" + e.getMessage();
					handler.sendMessage(msg);
				}
			}
		};
		thread.start();

	}

	public void open(String url, String path, Runnable callback) {
		// The callback stays in the field, so later two-argument calls on this instance also run
		// it instead of broadcasting.
		callbackRunnable = callback;
		open(url, path);
	}

}
