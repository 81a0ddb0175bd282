package com.evrevel.analytics;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
  * It provides startSession(Context), stopSession(Context) to record activity sessions
  * in a local database. While a network is available it uploads finished sessions and
  * stored crash reports to the server, checking every 30 seconds.
  * @see {@link ExceptionReporter}   
  */
public class AHTracker {

	/**
	 * The one shared tracker, created on the first getInstance() call. The setters configure this
	 * object, and startSession validates what they set.
	 */
	static private AHTracker instance;
	
	static SessionDatabase database;
	private static ScheduledExecutorService scheduler;
	/**
	 * Both are set once, from the same clock reading, when startSession first creates the
	 * database. Every session row inserted afterwards carries this sessionId, and stopSession
	 * matches rows on it.
	 */
	private static long sessionId,crashId;
	private String module;
	enum UploadStatus{
		NONE,WORKING,SUCCESS,ERROR}
	/**
	 * Set to true when startSession schedules the upload task, and inside the task on each
	 * connected run. Set back to false when no finished session exists, which lets the next
	 * startSession schedule another task.
	 */
	static volatile boolean reportScheduled = false;
	/**
	 * Current status representing current status of our client in 
	 * sending data to the site.<br><br>
	 * It can be 
	 * <li>NONE: If no upload is in progress
	 * <li>WORKING: If we are trying to upload data
	 * <li>SUCCESS: If data uploaded successfully
	 * <li>ERROR: If data uploading encounters errors
	 */
	UploadStatus status;
	String apiKey;
	private String pageName;

	/**
	 * Set the module name.
	 * @param module module name
	 */
	public AHTracker setModule(String module){
		this.module = module;
		return this;
	}

	/**
	 * Set the API Key for your module. Without this key 
	 * you will not be able to send data to the server.
	 */
	public AHTracker setApiKey(String key){
		apiKey = key;
		return this;
	}

	/**
	 * Set page name of your current activity
	 */
	public AHTracker setPageName(String pageName) {
		this.pageName = pageName;
		return this;
	}

	private AHTracker(){
		status = UploadStatus.NONE;
	}

	/**
	 * Also creates the single-thread scheduler on the first call. startSession schedules the
	 * upload task on it.
	 */
	static public AHTracker getInstance(){
		if(instance==null){
			instance = new AHTracker();
		}
		if(scheduler==null){
			scheduler = Executors.newScheduledThreadPool(1);
		}
		return instance;
	}
	
	public static long getSessionId() {
		return sessionId;
	}

	public static long getCrashId() {
		return crashId;
	}
	
	/**
	 * Call this method when the user go to other activity or application is launched.
	 * Make sure that you calls stopSession(Context) in onStop(). So it will send data
	 * whenever the network connection is available.
	 * @param context  
	 * @throws SecurityException if android.permission.INTERNET or android.permission.ACCESS_NETWORK_STATE
	 *         not exists in your {@code AndroidManifest.xml} file
	 * @throws IllegalStateException if module name, apikey or page name is not set properly
	 * @see {@link #setApiKey(String)}   {@link #setModule(String)}
	 */
	public void startSession(final Context context) {
		final AHTracker tracker = this;

		// The first missing requirement is reported.
		// module is only checked for null, while apiKey and pageName must also be non-blank.
		if(context.checkCallingOrSelfPermission( Manifest.permission.INTERNET)==PackageManager.PERMISSION_DENIED){
			throw new SecurityException("Provide android.permission.INTERNET permission in AndroidManifest.xml");
		}else if(context.checkCallingOrSelfPermission( Manifest.permission.ACCESS_NETWORK_STATE)==PackageManager.PERMISSION_DENIED){
			throw new SecurityException("Provide android.permission.ACCESS_NETWORK_STATE permission in AndroidManifest.xml");
		} else if (module == null) {
			throw new IllegalStateException("Provide module name: AHTracker.getInstance().setModule(module_name).startSession(Context);");
		} else if (apiKey == null || apiKey.trim().length() == 0) {
			throw new IllegalStateException("Provide valid apikey using setApiKey()");
		} else if(pageName == null || pageName.trim().length() == 0) {
			throw new IllegalStateException("Provide valid page name for this activity");
		}

		// The upload task is scheduled only when a network is connected at session start. The
		// session row below is recorded either way.
		if(ConnectivityHelper.isNetworkConnected(context)){
			if (scheduler == null){
				reportScheduled = false;
			} else if (!reportScheduled){
				reportScheduled = true;
				// The first run is immediate, then it repeats every 30 seconds on the scheduler's
				// single thread.
				scheduler.scheduleAtFixedRate(new Runnable() {

					private ArrayList<String> crashIds,sessionStartTimes;

					@Override
					public final void run() {
						// Check for network availability before report the error
						if(ConnectivityHelper.isNetworkConnected(context)== false){
							return;
						}else
							reportScheduled = true;

						//Condition to check concurrent execution of same method
						if(tracker.status!=UploadStatus.NONE){
							return;
						}
						// Any run that finds status other than NONE returns at once, so only one
						// upload proceeds until status is NONE again.
						tracker.status = UploadStatus.WORKING;
						// Count finished sessions and stored crashes
						SessionDatabase db = SessionDatabase.getInstance(context);
						db.open();

						// Crashes are uploaded only when at least one finished session exists.
						int sessionCount = db.countFinishedSessions();
						int crashCount = db.countCrashes();

						if (sessionCount <= 0) {
							tracker.status = UploadStatus.NONE;
							reportScheduled = false;//make it false to schedule it again.
						} else{
							// Reads finished sessions only. end_time stays 0 until stopSession
							// sets it.
							Cursor cursor =db.query(

									"tblSession",
									new String[]{"activity_name",
											"session_id","module_name","start_time","end_time"},
											"end_time > 0",new String[]{});
							if(cursor!=null){
								try {
									final JSONObject object = new JSONObject();
									object.put("app_pkg",context.getPackageName());
									object.put("version_name",getAppVersionName());
		    	    	    	    object.put("device_id",Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
		    	    	    	    object.put("version_code",getAppVersionCode());
									JSONArray sessions = new JSONArray();
									// Start times of the rows read here are the delete keys after
									// a successful upload. Rows are deleted by start_time, so any
									// row with the same start time goes too.
									sessionStartTimes = new ArrayList<String>();
									while (cursor.moveToNext()) {
										sessionStartTimes.add(""+cursor.getLong(cursor.getColumnIndex("start_time")));
										JSONObject jsonObject = new JSONObject();
										jsonObject.put("activity_name",cursor.getString(cursor.getColumnIndex("activity_name")));
										jsonObject.put("module_name",cursor.getString(cursor.getColumnIndex("module_name")));
										jsonObject.put("start_time",	cursor.getString(cursor.getColumnIndex("start_time")));
										jsonObject.put("end_time",cursor.getString(cursor.getColumnIndex("end_time")));
										sessions.put(jsonObject);
									}
									object.put("session", sessions);
									if(crashCount>0){
										Cursor crashCursor = db.query("tblCrash",
												new String[] {"id",
														CrashReportField.PACKAGE_NAME, CrashReportField.APP_VERSION_CODE,
														CrashReportField.APP_VERSION_NAME, CrashReportField.ANDROID_VERSION,
														CrashReportField.TOTAL_MEMORY_SIZE, "available_mem_size",
														CrashReportField.MEM_USES, CrashReportField.PHONE_MODEL,
														CrashReportField.CRASH_TIME,CrashReportField.THREAD_NAME,CrashReportField.EXCEPTION_MESSAGE,
														CrashReportField.EXCEPTION_CAUSE,CrashReportField.LINE_NUMBER,CrashReportField.EXCEPTION_CLASS,
														CrashReportField.EXCEPTION_METHODE,CrashReportField.FILE_PATH,
														CrashReportField.STACK_TRACE},
												null,new String[]{});
										if(crashCursor!=null){
											JSONArray crashes = new JSONArray();
											crashIds = new ArrayList<String>();
											while (crashCursor.moveToNext()) {
												JSONObject reportObject = new JSONObject();
												crashIds.add(""+crashCursor.getLong(crashCursor.getColumnIndex("id")));
												String stackTrace = crashCursor.getString(crashCursor.getColumnIndex(CrashReportField.STACK_TRACE));
												String exceptionCause = crashCursor.getString(crashCursor.getColumnIndex(CrashReportField.EXCEPTION_CAUSE));
												String exceptionMessage = crashCursor.getString(crashCursor.getColumnIndex(CrashReportField.EXCEPTION_MESSAGE));

												reportObject.put(CrashReportField.PACKAGE_NAME, crashCursor.getString(crashCursor.getColumnIndex(CrashReportField.PACKAGE_NAME)));
												reportObject.put(CrashReportField.APP_VERSION_CODE, crashCursor.getString(crashCursor.getColumnIndex(CrashReportField.APP_VERSION_CODE)));
												reportObject.put(CrashReportField.APP_VERSION_NAME, crashCursor.getString(crashCursor.getColumnIndex(CrashReportField.APP_VERSION_NAME)));
												reportObject.put(CrashReportField.ANDROID_VERSION, crashCursor.getString(crashCursor.getColumnIndex(CrashReportField.ANDROID_VERSION)));
												reportObject.put(CrashReportField.TOTAL_MEMORY_SIZE, crashCursor.getString(crashCursor.getColumnIndex(CrashReportField.TOTAL_MEMORY_SIZE)));
												reportObject.put("available_mem_size", crashCursor.getString(crashCursor.getColumnIndex("available_mem_size")));
												reportObject.put(CrashReportField.MEM_USES, crashCursor.getString(crashCursor.getColumnIndex(CrashReportField.MEM_USES)));
												reportObject.put(CrashReportField.PHONE_MODEL, crashCursor.getString(crashCursor.getColumnIndex(CrashReportField.PHONE_MODEL)));
												reportObject.put(CrashReportField.CRASH_TIME, crashCursor.getString(crashCursor.getColumnIndex(CrashReportField.CRASH_TIME)));
												reportObject.put(CrashReportField.THREAD_NAME, crashCursor.getString(crashCursor.getColumnIndex(CrashReportField.THREAD_NAME)));
												// In the message and cause, newlines become spaces.
												// In the stack trace only newline-tab pairs do. Null
												// values are sent as "NA".
												reportObject.put(CrashReportField.EXCEPTION_MESSAGE, (exceptionMessage)==null?"NA":exceptionMessage.replaceAll("\n", " "));
												JSONArray exceptionDetails =new JSONArray();
												JSONObject exceptionInfo = new JSONObject();
												exceptionInfo.put(CrashReportField.EXCEPTION_CAUSE, (exceptionCause==null)?"NA":exceptionCause.replaceAll("\n", " "));
												exceptionInfo.put(CrashReportField.LINE_NUMBER, crashCursor.getString(crashCursor.getColumnIndex(CrashReportField.LINE_NUMBER)));
												exceptionInfo.put(CrashReportField.EXCEPTION_CLASS, crashCursor.getString(crashCursor.getColumnIndex(CrashReportField.EXCEPTION_CLASS)));
												exceptionInfo.put(CrashReportField.EXCEPTION_METHODE, crashCursor.getString(crashCursor.getColumnIndex(CrashReportField.EXCEPTION_METHODE)));
												exceptionInfo.put(CrashReportField.FILE_PATH, crashCursor.getString(crashCursor.getColumnIndex(CrashReportField.FILE_PATH)));
												exceptionDetails.put(exceptionInfo);
												reportObject.put(CrashReportField.STACK_TRACE, (stackTrace==null)?"NA":stackTrace.replaceAll("\n\t", " "));
												// exception_info is an array holding one object with
												// cause, line, class, method and file.
												reportObject.put(CrashReportField.EXCEPTION_INFO, exceptionDetails);
												crashes.put(reportObject);
											}
											object.put("crash", crashes);
											crashCursor.close();
										}

									}
									try{
										// Report data over HTTP
										if (ConnectivityHelper.isNetworkConnected(context)==false){
											tracker.status = UploadStatus.NONE;
										}else{

										    String url = "https://analytics.example/analytics/mobanalytics?apikey="+tracker.apiKey+"&apv=1.1";
											DefaultHttpClient client = new DefaultHttpClient();
											// A server that stalls must not hold the scheduler's one thread
											HttpConnectionParams.setConnectionTimeout(client.getParams(), 30000);
											HttpConnectionParams.setSoTimeout(client.getParams(), 30000);
											HttpPost request = new HttpPost(url);
											try {
												String msg = object.toString();
												StringEntity se = new StringEntity(msg, "UTF-8");
												request.setEntity(se);												
												HttpResponse response = client.execute(request);
												HttpEntity entity = response.getEntity();
												String reply = EntityUtils.toString(entity);
												reply = reply.trim();
												// Only a body that reads "success" after trimming,
												// in any letter case, counts as delivered.
												if("success".equalsIgnoreCase(reply)){
													tracker.status = UploadStatus.SUCCESS;
												}else{
													tracker.status = UploadStatus.ERROR;
												}
											} catch (Exception e) {
												String errMsg = e.getMessage();
												// A read timeout is counted as delivered, so the
												// rows read in this run are deleted although no
												// reply was read.
												if(errMsg!=null && errMsg.contains("read timed out")){
													tracker.status = UploadStatus.SUCCESS;
												}else{
													tracker.status = UploadStatus.ERROR;
												}
												
											} finally {
												client.getConnectionManager().shutdown();
											}
											
											// Runs for both SUCCESS and ERROR. Only SUCCESS
											// deletes rows, and both leave status NONE for the
											// next run.
											clearSentData();
										}
									} catch(Exception e){
										// Any other failure keeps the rows and frees the task for
										// the next run.
										tracker.status = UploadStatus.NONE;
									}

								} catch (JSONException e) {
									tracker.status = UploadStatus.NONE;
									e.printStackTrace();
								}catch (Exception e) {
									tracker.status = UploadStatus.NONE;
									e.printStackTrace();
								}
								cursor.close();
							}
						}
						
						db.close();

					}

					// Returns "NA" if the package lookup throws.
					private String getAppVersionName(){
						String data = "NA";
						try{
							PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
							data = packageInfo.versionName;
						}catch(Exception e){
							data = "NA";
						}
						return data;
					}
					
					private String getAppVersionCode(){
						String data = "NA";
						try{
							PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
							data = String.valueOf(packageInfo.versionCode);
						}catch(Exception e){
							data = "NA";
						}
						return data;
					}
					// Clear data from database after confirmation of reporting done.
					private void clearSentData() {
						// SUCCESS has no break. After deleting, it falls through to ERROR, which
						// resets status to NONE.
						switch (tracker.status) {
						case SUCCESS:
							database.open();
							for (int i = 0; i < sessionStartTimes.size(); i++) {
								String condition = "start_time"	+ "=?";
								database.delete("tblSession",condition,new String[] { sessionStartTimes.get(i) });
							}
							// No crash rows were read when no crash was stored
							for (int i = 0; crashIds != null && i < crashIds.size(); i++) {								
								String condition = "id"	+ "=?";
								database.delete("tblCrash",condition,new String[] { crashIds.get(i) });
							}
							database.close();
						case ERROR:
							tracker.status = UploadStatus.NONE;
							break;
						default:
							break;
						}
					}
				},0, 30, TimeUnit.SECONDS);
			}
		}

		// The first startSession in the process fixes sessionId and crashId. Later calls reuse
		// them.
		if(database==null){
			database = SessionDatabase.getInstance(context);
			sessionId = System.currentTimeMillis();
			crashId = System.currentTimeMillis();
		}
		database.open();
		ContentValues values = new ContentValues();
		values.put("activity_name", pageName);
		values.put("fully_qualified_name", context.getClass().getName());
		values.put("start_time", System.currentTimeMillis());
		// end_time 0 marks an open session. The upload query skips it, and stopSession looks for
		// it.
		values.put("end_time", 0);
		values.put("session_id", sessionId);
		values.put("module_name", module);
		database.insert("tblSession", values);
		database.close();
	}

	
	/**
	 * Call this method from onStop() of your activity. 
	 * So that it will send data whenever network is available.
	 * @param context  
	 */
	public void stopSession(Context context){
		// Closes the open rows of this activity class within the current sessionId. Rows whose
		// end_time is already set are not matched again.
		database = SessionDatabase.getInstance(context);
		database.open();
		ContentValues values = new ContentValues();
		values.put("end_time", System.currentTimeMillis());
		String whereCondition = "session_id"+"=? AND "+"fully_qualified_name"+"=? AND "+"end_time"+"=?";
		database.update("tblSession", values,whereCondition,new String[]{""+sessionId,context.getClass().getName(),"0"});
		database.close();
	}
}
