/*
 * The values name tblCrash columns that ExceptionReporter writes, and AHTracker reads those
 * columns back and sends them under the same names as JSON keys.
 */
package com.evrevel.analytics;

/**
 * Represents the fields of a crash report.
 */
public interface CrashReportField {

	/**
	 * Android application package name.
	 */
	static final String PACKAGE_NAME = "package_name";

	/**
	 * Application version code ({@code versionCode} in {@code AndroidManifest.xml}).
	 */
	static final String APP_VERSION_CODE = "app_version_code";
	
	static final String APP_VERSION_NAME = "app_version_name";
	static final String ANDROID_VERSION = "android_version";
	static final String PHONE_MODEL = "phone_model";
	/**
	 * Holds formatted weekday, date and clock text; the row id keeps the millisecond time.
	 */
	static final String CRASH_TIME = "exception_time";
	static final String THREAD_NAME = "thread_name";
	
	static final String EXCEPTION_MESSAGE = "exception_message";	
	static final String STACK_TRACE = "stack_trace";
	static final String MEM_USES = "mem_uses";

	/**
	 * Only a JSON key, not a column: it holds a one-element array with each crash's cause, line,
	 * class, method and file.
	 */
	static final String EXCEPTION_INFO = "exception_info";
	
	static final String TOTAL_MEMORY_SIZE = "total_mem_size";
	static final String AVAILABLE_MEMORY_SIZE = "available_mem";
	static final String TOTAL_MEMORY = "total_memory";
	
	static final String EXCEPTION_CAUSE = "exception_cause";
	static final String LINE_NUMBER = "line_number";
	static final String EXCEPTION_CLASS = "exception_class";
	static final String EXCEPTION_METHODE = "exception_method";
	static final String FILE_PATH = "file_path";
	
}
