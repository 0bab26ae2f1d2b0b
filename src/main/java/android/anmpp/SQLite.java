/*
 * Opens the anmpp database at version 1. On first creation it makes the xiaoyao table, with an
 * autoincrement id, a name, a path and the one-digit flags boot and root.
 */
package android.anmpp;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

	public class SQLite extends SQLiteOpenHelper {
		private static final String dbName = "anmpp";
		private final static int version = 1;
		private final String creatTableCode = "CREATE TABLE xiaoyao (_id integer primary key autoincrement," +
				"name varchar(30),path varchar,boot int(1),root int(1));";
		
		public SQLite(Context context) {
			super(context, dbName, null, version);
		}
		
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(creatTableCode);
		}

		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			
		}
	}
