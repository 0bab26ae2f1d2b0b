/*
 * Activity base that paints its window background from the first image file found among fixed
 * storage paths, falling back to a bundled drawable. The lookup reruns on creation and on restart,
 * so a file added or removed in between is picked up.
 */
package android.anmpp;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;

import java.io.File;

public class BackgroundActivty extends Activity{
	private File backgroundFile;
	
	private final String[] backgroundDirs = {
			"/mnt/sdcard/",
			"/mnt/sdcard/anmpp/",
			"/mnt/sdcard/external_sd/anmpp/"
			};
	private final String[] backgroundFilenames = {
			"anmpp.png",
			"anmpp.jpg",
			"anmpp.gif",
			"anmpp.jpeg",
			"anmpp.bmp",
			};
	
	/**
	 * Tries each directory in order and, within it, each name in order, so /mnt/sdcard/anmpp.png
	 * wins over every other candidate; returns null when none exists.
	 */
	private File scanFile()
	{
		File file;
		for(String backgroundDir:backgroundDirs)
		{
			for(String backgroundFilename:backgroundFilenames)
			{
				file = new File(backgroundDir + backgroundFilename);

				if (file.exists()) {
					return file;
				}
			}
		}
		return null;
	}
	
	@SuppressWarnings("deprecation")
	protected void setBackground()
	{
		File imgFile = scanFile();
		
		// Drops a remembered file that has since been deleted, so a null scan result then leads to
		// the bundled drawable instead.
		if(backgroundFile != null && !backgroundFile.exists())
		{
			backgroundFile = null;
		}
		
		if(imgFile != null)
		{
			if(backgroundFile == null || (backgroundFile != null && !imgFile.getPath().equals(backgroundFile.getPath())))
			{
				backgroundFile = imgFile;
			}
		}

		Bitmap mBitmap;
		if (backgroundFile != null) {
			mBitmap = BitmapFactory.decodeFile(backgroundFile.getPath());
		} else {
			mBitmap = BitmapFactory.decodeResource(getResources(),
					R.drawable.background);
		}
		BitmapDrawable bitmap = new BitmapDrawable(mBitmap);
		
		getWindow().getDecorView().setBackgroundDrawable(bitmap);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setBackground();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		setBackground();
	}

}
