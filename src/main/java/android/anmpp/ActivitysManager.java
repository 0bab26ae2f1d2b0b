/*
 * Keeps one lazily created, process-wide list of activities that each activity is added to, so
 * that exit() finishes all of them in the order they were added and then empties the list.
 */
package android.anmpp;

import android.app.Activity;

import java.util.LinkedList;
import java.util.List;

// 管理已打开的Activity，退出时全部关闭
public class ActivitysManager {
	private static ActivitysManager manager;
	private List<Activity> activitys = new LinkedList<Activity>();

	public static ActivitysManager getManager() {
		if (manager == null) {
			manager = new ActivitysManager();
		}
		return manager;
	}

	public void add(Activity activity) {
		activitys.add(activity);
	}

	public void exit() {
		for (Activity activity : activitys) {
			activity.finish();
		}
		activitys.clear();
	}
}
