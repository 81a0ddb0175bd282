/*
 * Stores analytics sessions and crash reports in one SQLite file, shared through a single
 * process-wide instance. Callers call open before insert, query, update, delete or the counts,
 * since these all use the database handle that open sets. Each open is paired with a close, and a
 * static counter closes the helper only when it drops back to zero. The inner helper creates both
 * tables and, when the schema version changes, drops and recreates them, discarding stored rows.
 */
package com.evrevel.analytics;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

final class SessionDatabase {
	private DatabaseHelper helper;
	private SQLiteDatabase database;
	/**
	 * Shared by every caller of the singleton: open increments it and close decrements it.
	 */
	private static int openCount = 0;
	private static SessionDatabase instance;
	
	/**
	 * The first call builds the instance; later calls return it and ignore their context.
	 */
	public static SessionDatabase getInstance(Context context){		
		if (instance == null){
			instance = new SessionDatabase(context);
		}
		
		return instance;
	}
	
	private SessionDatabase(Context context){
		helper = new DatabaseHelper(context, "session.db", null, 3);
	}
	
	final class DatabaseHelper extends SQLiteOpenHelper {

		public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, null, 3);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			String sessionSql = "CREATE TABLE IF NOT EXISTS tblSession (session_id long, activity_name text, start_time long, end_time long, module_name text, fully_qualified_name text )";
			
			try{
				db.execSQL(sessionSql);
			}catch (Exception e){}
			
			String crashSql = "CREATE TABLE IF NOT EXISTS tblCrash (id long, package_name text, app_version_code text, app_version_name text, android_version text, total_mem_size text, available_mem_size text, mem_uses text, phone_model text, exception_time text, thread_name text, exception_message text, exception_cause text, line_number text, file_path text, exception_method text, exception_class text, stack_trace text)";
			
			try{
				db.execSQL(crashSql);
			}catch (Exception e){}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Schema changes simply drop and recreate both tables
			try{
				// Dropping first is required because onCreate uses IF NOT EXISTS and would
				// otherwise keep the old table layout.
				db.execSQL("drop table if exists tblSession");
				db.execSQL("drop table if exists tblCrash");
				onCreate(db);
			}catch (SQLException e){}
			catch (Exception e){}
		}
	}
	
	// Opens are reference-counted; the helper is closed when the last user closes
	public final SessionDatabase open(){
		openCount++;
		
		try{
			// If this throws, database keeps its previous value, which is null before any
			// successful open.
			database = helper.getWritableDatabase();
		}catch (Exception e){}
		
		return this;
	}
	
	public final void close(){
		openCount--;
		
		// Example: two opens followed by one close leave the count at 1 and the database open; the
		// second close reaches 0 and closes the helper.
		if (openCount == 0) helper.close();
	}
	
	public final long insert(String table, ContentValues values){
		return database.insert(table, null, values);
	}
	
	public final Cursor query(String table, String[] projection, String selection, String[] selectionArgs){
		return database.query(table, projection, selection, selectionArgs, null, null, null);
	}
	
	
	public final int countFinishedSessions(){
		// Only rows with end_time above zero count as finished; an empty result leaves the count
		// at 0.
		Cursor cursor = database.rawQuery("select count (*) from tblSession where end_time > 0", null);
		int count = 0;
		
		if (cursor != null){
			if (cursor.moveToNext()) count = cursor.getInt(0);
			cursor.close();
		}
		
		return count;
	}
	
	public final int countCrashes(){
		Cursor cursor = database.rawQuery("select count (*) from tblCrash", null);
		int count = 0;
		
		if (cursor != null){
			if (cursor.moveToNext()) count = cursor.getInt(0);
			cursor.close();
		}
		
		return count;
	}
	
	public final int update(String table, ContentValues values, String whereClause, String[] whereArgs){
		return database.update(table, values, whereClause, whereArgs);
	}
	
	public final int delete(String table, String whereClause, String[] whereArgs){
		return database.delete(table, whereClause, whereArgs);
	}
	
}
