/*
 * Holds three in-app billing flags (billing database restored, in-app failure, app upgraded) and a
 * short activity log. The flags are read from a private preferences store when getSingleton first
 * builds the instance. Setters change only the in-memory values, and saveToPreferences writes all
 * three back. The log is a static buffer with the newest entry first.
 */
package com.obmetra.inappbilling;

import android.content.Context;
import android.content.SharedPreferences;

import com.obmetra.common.StringUtils;

import java.util.Date;

public class OneTimeUpgradeTracker 
{
   	/**
   	 * Each flag defaults to false when its key is absent, so a fresh install starts with all three
   	 * false.
   	 */
   	private OneTimeUpgradeTracker(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE) ;
		g_bInAppBillingDatabaseRestored = prefs.getBoolean(DB_INITIALIZED, false) ;
		g_bInappFailed = prefs.getBoolean(INAPP_FAILED, false) ;
		g_bUpgraded = prefs.getBoolean(APP_UPGRADED, false) ;
	}

   	public void saveToPreferences(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE) ;
		SharedPreferences.Editor edit = prefs.edit() ;
		edit.putBoolean(DB_INITIALIZED, g_bInAppBillingDatabaseRestored) ;
		edit.putBoolean(INAPP_FAILED, g_bInappFailed) ;
		edit.putBoolean(APP_UPGRADED, g_bUpgraded) ;
		// commit writes to storage synchronously before returning, unlike apply.
		edit.commit() ;
	}

   	private final static String PREF_NAME = "INAPP_BILLING" ;
	private final static String DB_INITIALIZED = "db_initialized" ;
	private final static String INAPP_FAILED = "inapp_failed" ;
	private final static String APP_UPGRADED = "app_upgraded" ;

   	static OneTimeUpgradeTracker g_singleton ;
   /**
    * Only the context from the first call is used to read preferences; later calls return the same
    * instance and ignore their context.
    */
   static public OneTimeUpgradeTracker getSingleton(Context context) {
   	if (g_singleton == null) {
           synchronized (OneTimeUpgradeTracker.class) {
               if (g_singleton == null) {
               	g_singleton = new OneTimeUpgradeTracker(context) ;
               }
           }
       }
       return g_singleton ;
	}

	/**
	 * The flags are static, so every caller of these accessors reads and writes the same values.
	 */
	private static boolean g_bInAppBillingDatabaseRestored ;
   	public boolean isInAppBillingDatabaseRestored() { return g_bInAppBillingDatabaseRestored ; }
   	public void setInAppBillingDatabaseRestored(boolean value) { g_bInAppBillingDatabaseRestored = value ; }
   	
   private static boolean g_bInappFailed ;
  	public boolean isInappFailed() { return g_bInappFailed ; }
  	public void setInappFailed(boolean value) { g_bInappFailed = value ; }
 	
  private static boolean g_bUpgraded ;
 	public boolean isUpgraded() { return g_bUpgraded ; }
 	public void setUpgraded(boolean value) { g_bUpgraded = value ; }
	
    // Activity log shown in the upgrade screen, newest entries first.
    static StringBuffer g_strLog = new StringBuffer() ;

    public synchronized static String getCurrentLog() 
    {
    	return g_strLog.toString() ; 
    }

    // Prepends an entry and keeps the log at most 2048 characters long.
    public synchronized static void prependLog(String value) {
    	g_strLog.insert(0, value) ;
    	// Cutting the end drops the oldest text: a 2100-character buffer loses its last 52
    	// characters, which can split an entry mid-line.
    	if (g_strLog.length() > 2048) {
    		g_strLog.setLength(2048) ;
    	}
    }

    public static void logActivity(String activity) 
    {
   		// Each entry reads as time, colon, activity, newline, added through the synchronized
   		// prependLog.
   		prependLog(StringUtils.timeToString(new Date()) + ": " + activity + "\n") ; 
    }

    public static void logProductActivity(String product, String activity) 
    {
   		prependLog(StringUtils.timeToString(new Date()) + ": " + activity + "\n") ; 
    }
}
