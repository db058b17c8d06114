/*
 * Holds global logging switches and the shared Logger L; enableDebug installs a ContextLogger when
 * isNSLogger is set, otherwise a LogcatLogger.
 */
package de.lanbera.airiddriverandroid.logger;

import android.content.Context;

import de.lanbera.airiddriverandroid.logging.ContextLogger;
import de.lanbera.airiddriverandroid.logging.Logger;
import de.lanbera.airiddriverandroid.logging.LogcatLogger;

public class LogUtil {
	public static boolean isNSLogger = false;
	public static boolean isLogEnabled = false;
	
	public static String IP = "192.168.70.103";
	/**
	 * Stays null until enableDebug runs, so code that calls L directly, such as Updater, needs
	 * enableDebug called first.
	 */
	public static Logger L = null;
	public static boolean DEBUG = false;
	
	public static void enableDebug(Context context) {
		isLogEnabled = true;
		if(isNSLogger) {
			L = new ContextLogger(context);
			((ContextLogger)L).setEnabled(true);
		} else {
			L = new LogcatLogger();
		}
	}
	
	
	
}
