package com.evrevel.analytics;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.StatFs;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.Thread.UncaughtExceptionHandler;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
* Installs a default uncaught exception handler that creates a crash report
* and saves it in the local database, from where {@link AHTracker} uploads it.
* 
* @see com.evrevel.analytics.SessionDatabase
*/
@SuppressWarnings("deprecation")
public class ExceptionReporter {
	private Context context;
	private CrashHandler handler;

	/**
	 * Also used as the crash row id, so two crashes in the same millisecond get the same id.
	 */
	private static long lastCrashTime;
	private static SessionDatabase database;

	/**
	 * Checks if the ExceptionReporter is installed as the default
	 * uncaught exception handler and installs it, if not installed.
	 *
	 * @param context {@code Context} to be used as a reference to generate the
	 *            crash report.
	 * @return The ExceptionReporter reporter instance
	 */
	public static ExceptionReporter register(Context context) {

		// Get the current handler
		final UncaughtExceptionHandler currentExceptionHandler = Thread
				.getDefaultUncaughtExceptionHandler();

		// If the handler is already installed,
		if (currentExceptionHandler instanceof CrashHandler) {
			// Set the new context for reference
			final CrashHandler reportHandler = (CrashHandler) currentExceptionHandler;
			// Already installed: only the context is replaced, so the handler chain is not wrapped
			// a second time.
			reportHandler.reporter.context = context;

			// Return the instance
			return reportHandler.reporter;
		} else {
			// Install the handler
			final ExceptionReporter reporter = new ExceptionReporter(currentExceptionHandler, context);
			Thread.setDefaultUncaughtExceptionHandler(reporter.handler);

			// Returns the new instance
			return reporter;
		}
	}

	/**
	 * Constructor for {@code ExceptionReporter}
	 *
	 * @param previousHandler The previous UncaughtExceptionHandler, if any
	 * @param context {@code Context} to be used as a reference to generate the
	 *            crash report
	 */
	private ExceptionReporter(UncaughtExceptionHandler previousHandler,Context context) {
		handler = new CrashHandler(previousHandler);
		this.context = context;
	}

	/**
	 * Generates a crash report for a {@code Throwable} {@code throwable} and
	 * stores it in the local database.
	 * @param thread  {@code Thread}
	 * @param throwable The instance of {@code Throwable} to be reported
	 */
	public void reportException(Thread thread, Throwable throwable) {
		createJSON(thread, throwable);
	}

	/**
	 * Generates a crash report for a {@code Throwable} {@code throwable} and
	 * stores it in the local database. The message is not used.
	 * 
	 * @param thread  {@code Thread}
	 * @param throwable The instance of {@code Throwable} to be reported
	 * @param message String message, not used
	 */
	public void reportException(Thread thread, Throwable throwable,
			String message) {
		createJSON(thread, throwable);
	}

	/**
	 * This method creates a crash report and stores it in the local database
	 * 
	 * @param thread  {@code Thread}
	 * @param throwable The instance of {@code Throwable} to be reported 
	 * 
	 */
	@SuppressLint("SimpleDateFormat")
	public void createJSON(Thread thread, Throwable throwable) {
		// get report data
		boolean databaseOpen = false;
		try {
			StringWriter writer = new StringWriter();
			PrintWriter printWriter = new PrintWriter(writer);
			throwable.printStackTrace(printWriter);

			Debug.MemoryInfo memoryInfo = new Debug.MemoryInfo();
			Debug.getMemoryInfo(memoryInfo);

			// Debug.MemoryInfo totals are in kB. Dividing by 1024.0 gives MB, e.g. 20480 becomes
			// 20.00 MB.
			String memUses = String.format(
					Locale.US,
					"Pss=%.2f MB, Private=%.2f MB, Shared=%.2f MB",
					memoryInfo.getTotalPss() / 1024.0,
					memoryInfo.getTotalPrivateDirty() / 1024.0,
					memoryInfo.getTotalSharedDirty() / 1024.0);
			SimpleDateFormat dateFormat = new SimpleDateFormat(
					"EEE, yyyy-MM-dd HH:mm:ss aaa");

			lastCrashTime = System.currentTimeMillis();
			new ConnectivityHelper(context);
			
			database = SessionDatabase.getInstance(context);
			database.open();
			databaseOpen = true;
			
			ContentValues values = new ContentValues();
			// The crash time in ms is the row id that AHTracker deletes by after a successful
			// upload.
			values.put("id", lastCrashTime);
			values.put(CrashReportField.PACKAGE_NAME, context.getPackageName());
			values.put(CrashReportField.APP_VERSION_CODE, getAppVersionCode());
			values.put(CrashReportField.APP_VERSION_NAME, getAppVersionName());
			values.put(CrashReportField.ANDROID_VERSION,String.valueOf(Build.VERSION.SDK_INT));
			StatFs statFsTotal = new StatFs(Environment.getDataDirectory().getPath());
			// Block count and size are cast to long before multiplying, so large volumes don't
			// overflow int.
			long bytesTotal = (long)statFsTotal.getBlockCount() *(long)statFsTotal.getBlockSize();
			values.put(CrashReportField.TOTAL_MEMORY_SIZE,bytes2kb(bytesTotal)); 
			StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
			long bytesAvailable = (long)statFs.getAvailableBlocks() *(long)statFs.getBlockSize();
			values.put("available_mem_size",bytes2kb(bytesAvailable)); 
			values.put(CrashReportField.MEM_USES, memUses);
			values.put(CrashReportField.PHONE_MODEL, Build.MODEL);
			values.put(CrashReportField.CRASH_TIME,dateFormat.format(new Date(System.currentTimeMillis())));
			values.put(CrashReportField.THREAD_NAME, thread.getName());			
			values.put(CrashReportField.EXCEPTION_MESSAGE, throwable.getMessage());
			
			StackTraceElement[] frames = throwable.getStackTrace();
			String stackTraceText = writer.toString();
			// With a "Caused by:" section, the location comes from the first frame of the
			// context's class after it. Otherwise it comes from the throwable's own frames.
			int indexOfException = stackTraceText.indexOf("Caused by:");
			int indexOfContextClass = stackTraceText.indexOf(context.getClass().getName(),indexOfException);			
			if (indexOfException<0) {
				values.put(CrashReportField.EXCEPTION_CAUSE, throwable.toString());

				// Each matching frame overwrites the previous one, so the last frame of the app's
				// package in the trace is stored.
				for (StackTraceElement stackTraceElement : frames) {
					if (stackTraceElement.getClassName().startsWith(context.getPackageName())) {
						values.put(CrashReportField.LINE_NUMBER, String.valueOf(stackTraceElement.getLineNumber()));
						values.put(CrashReportField.FILE_PATH, stackTraceElement.getFileName());
						values.put(CrashReportField.EXCEPTION_METHODE,stackTraceElement.getMethodName());
						values.put(CrashReportField.EXCEPTION_CLASS, stackTraceElement.getClassName());

					}
				}
			} else{				
				// If the context class doesn't appear after "Caused by:", no cause, line, file,
				// method or class is stored.
				if (indexOfContextClass >=0) {
					// Stack frame of the context class after "Caused by:", e.g. "pkg.Class.method(File.java:12"
					String contextFrame = stackTraceText.substring(indexOfContextClass, stackTraceText.indexOf(')', indexOfContextClass));

					// For "pkg.Cls.run(Cls.java:12": line "12", file "Cls.java", method "run",
					// class "pkg.Cls". A frame without a line number, such as
					// "pkg.Cls.run(Native Method", gives line "NA" and file "Native Method".
					int indexColon = contextFrame.indexOf(':');
					int indexBracket = contextFrame.indexOf('(');
					String lineNumber = indexColon < 0 ? "NA" : contextFrame.substring(indexColon+1);
					String filePath = contextFrame.substring(indexBracket+1, indexColon < 0 ? contextFrame.length() : indexColon);
					String header = contextFrame.substring(0, indexBracket);
					int indexOfDot = header.lastIndexOf('.');
					String method = header.substring(indexOfDot+1);

					String className = contextFrame.substring(0, indexOfDot);

					values.put(CrashReportField.EXCEPTION_CAUSE, printCause(throwable));
					values.put(CrashReportField.LINE_NUMBER, lineNumber);
					values.put(CrashReportField.FILE_PATH, filePath);
					values.put(CrashReportField.EXCEPTION_METHODE,method);
					values.put(CrashReportField.EXCEPTION_CLASS, className);					
				}
			}

			values.put(CrashReportField.STACK_TRACE,stackTraceText);

			database.insert("tblCrash", values);
			database.close();

		} catch (Exception e) {
			// Ignore silently, but release the database if it was opened
			e.printStackTrace();
			if (databaseOpen) {
				database.close();
			}
		}

	}

	/**
	 * Returns the cause and its stack trace on one line, or an empty string if there is no cause
	 * @param throwable  {@code Throwable} whose cause is printed
	 */
	public String printCause(Throwable throwable) {
		Throwable cause = throwable.getCause();
		String stf = "";
		if (cause != null) {
			stf += cause.toString();

			StackTraceElement[] stackTrace = cause.getStackTrace();
			for (int i = 0; i < stackTrace.length; i++) {
				stf += " " + stackTrace[i].toString() + "\n";
			}
		}
		if(stf==null){
			stf="NA";
		}
		return stf.replaceAll("\n", " ");
	}
	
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
	
	/**
	 * A custom {@code Thread.UncaughtExceptionHandler} that is installed by
	 * {@link ExceptionReporter#register(Context)} and generates a crash
	 * report in the case it is triggered.
	 */
	final class CrashHandler implements UncaughtExceptionHandler {

		// The previous default UncaughtExceptionHandler 
		// which should be called after the report is generated.
		private UncaughtExceptionHandler defaultHandler;
		private ExceptionReporter reporter;

		/**
		 * Constructor for {@code CrashHandler}.
		 *
		 * @param previousHandler The previous UncaughtExceptionHandler, if one
		 *            existed
		 */
		private CrashHandler(UncaughtExceptionHandler previousHandler) {
			defaultHandler = previousHandler;
			reporter = ExceptionReporter.this;
		}

		/**
		 * Saves a crash report when a crash is encountered and then passes
		 * the exception on to the previous handler.
		 * 
		 * @param thread  The instance of {@code Thread} that encountered the exception
		 * @param throwable The instance of {@code Throwable} to be reported
		 */
		@Override
		public final void uncaughtException(Thread thread, Throwable throwable) {
			try {
				reporter.createJSON(thread, throwable);

			} catch (Exception e) {
				// Ignore
				e.printStackTrace();
			}
			
			// The previous handler is called after the report is saved, so the earlier crash
			// handling still follows.
			defaultHandler.uncaughtException(thread, throwable);
		}
	}

	/**
	 * Rounds up to one decimal and picks the largest unit whose value is above 1. For example,
	 * 1610612736 bytes gives "1.5GB", while 1073741824 gives "1024.0MB" because 1.0 is not above 1.
	 */
	public String bytes2kb(long bytes){
		float size = 0;
		try {
			BigDecimal value = new BigDecimal(bytes);
			// 1024*1024*1024 still fits in int.
			BigDecimal unit = new BigDecimal(1024*1024*1024);//1073741824
			size = value.divide(unit, 1, RoundingMode.UP).floatValue();
			if(size>1){
				return size+"GB";
			}
			unit = new BigDecimal(1024*1024);
			size = value.divide(unit, 1, RoundingMode.UP).floatValue();
			if(size>1){
				return size+"MB";
			}
			unit = new BigDecimal(1024);
			size = value.divide(unit, 1, RoundingMode.UP).floatValue();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return size+"KB";
	}

}
