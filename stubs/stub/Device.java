/*
 * Stand-in for the phone, not part of the app: lays the device paths that the app's code names
 * out on this machine (run as root) before the first activity starts.
 * /data/data/android.anmpp points at the app's data folder under Robolectric, so openFileOutput
 * and the fixed paths meet as on a phone; /system/bin/sh is the machine's sh; /mnt/sdcard is a
 * new empty folder; the clock shows the machine's time. `su` is the machine's own.
 */
package stub;

import android.content.Context;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class Device {

	public static void setUp(Context context) throws IOException {
		link(Paths.get("/data/data/android.anmpp"), Paths.get(context.getApplicationInfo().dataDir));
		if (!new File("/system/bin/sh").exists()) {
			link(Paths.get("/system/bin/sh"), Paths.get("/bin/sh"));
		}
		link(Paths.get("/mnt/sdcard"), Files.createTempDirectory("sdcard"));
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
	}

	private static void link(Path link, Path target) throws IOException {
		Files.createDirectories(link.getParent());
		Files.deleteIfExists(link);
		Files.createSymbolicLink(link, target);
	}
}
