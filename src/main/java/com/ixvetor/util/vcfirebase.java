/*
 * Bridges Firebase Analytics and Crashlytics to native code through one process-wide singleton
 * whose state lives in static fields. onCreate registers lifecycle callbacks that call Initialize
 * when an activity with a matching simple class name is created and Deinitialize when a matching
 * one is destroyed. Initialize stores the analytics instance and the application context, then
 * calls the native Attach. The static tracking methods return early until the analytics instance
 * exists, and they lock on it while calling Firebase. A per-user data-collection flag is kept in
 * shared preferences under a key built from the user id, and is mirrored in a static int.
 */
package com.ixvetor.util;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import strings.StringDecoder;

public class vcfirebase
{
	private static final String TAG = null;
	
	// Registers this class with the string decoder before any string is read
	static
	{
		StringDecoder.initStaticFields(vcfirebase.class, 35);
	}
	
	private static final vcfirebase Instance = new vcfirebase();
	
	private static FirebaseAnalytics mFirebaseAnalytics = null;
	
	private static Context context = null;
	
	private static String dataCollectionDisabledKey = null;
	/**
	 * Holds three states: -1 means unknown or unset, 0 means collection is enabled and any
	 * positive value means it is disabled; SetUserId loads it per user and
	 * IsDataCollectionDisabled returns it.
	 */
	private static int dataCollectionDisabledValue;
	
	private static final String firebasePreferenceName = null;
	
	public static vcfirebase getInstance()
	{
		return Instance;
	}
	
	private vcfirebase()
	{
	}
	
	public void Initialize(Activity activity)
	{
		// The analytics instance is stored first because every static method returns early while
		// it is null.
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);
		context = activity.getApplicationContext();
		
		// Attach runs only after both fields are set.
		Attach();
	}
	
	public void Deinitialize()
	{
		// Only the context is cleared. Event tracking keeps working, but the data-collection
		// methods that need the context return early or skip their preference step.
		context = null;
		
		Detach();
	}
	
	public void onCreate(Application application)
	{
		try
		{	
			// An exception here is swallowed, so Initialize is then never triggered by the
			// lifecycle.
			application.registerActivityLifecycleCallbacks(new FirebaseLifecycleCallbacks());
		}
		catch(Exception e)
		{
		}
	}
	
	public static void SetUserId(String value)
	{
		if (mFirebaseAnalytics == null)
		{
			return;
		}
		
		// Every static method uses the shared analytics instance as its monitor, so these Firebase
		// calls are serialized.
		synchronized(mFirebaseAnalytics)
		{
			mFirebaseAnalytics.setUserId(value);
			
			// value must be non-null, or equals throws after setUserId has already run.
			if (!value.equals(StringDecoder.decode(5990)))
			{
				// The key is a fixed prefix followed by the user id, so each id has its own stored
				// flag; for example, ids "a" and "b" map to two distinct keys.
				dataCollectionDisabledKey = StringDecoder.decode(5989) + value;
				
				loadDataCollectionDisabled();
				// When nothing is stored for this user the loaded value is -1, so collection is
				// left as it is and -1 is written back under the new key.
				DisableDataCollection(dataCollectionDisabledValue);
			}
		}
	}
	
	public static void SetUserProperty(String name, String value)
	{
		if (mFirebaseAnalytics == null)
		{
			return;
		}
		
		synchronized(mFirebaseAnalytics)
		{
			mFirebaseAnalytics.setUserProperty(name, value);
		}
	}
	
	public static void TrackEvent(String event, String data)
	{
		if (mFirebaseAnalytics == null)
		{
			return;
		}
		
		synchronized(mFirebaseAnalytics)
		{
			Bundle bundle = new Bundle();
			// The single data string goes under one fixed bundle key.
			bundle.putString(StringDecoder.decode(5991), data);
			
			mFirebaseAnalytics.logEvent(event, bundle);
		}
	}
	
	public static void TrackCrashlyticsEvent(String event)
	{
		if (mFirebaseAnalytics == null)
		{
			return;
		}
		
		synchronized(mFirebaseAnalytics)
		{
			// The Crashlytics log does not use analytics, but it is still skipped until the
			// analytics instance exists.
			FirebaseCrashlytics.getInstance().log(event);
		}
	}
	
	private static void loadDataCollectionDisabled()
	{
		// The flag is reset first, so a missing context, a missing key or a failed read all leave
		// it at -1.
		dataCollectionDisabledValue = -1;
		
		if (context != null && dataCollectionDisabledKey != null)
		{
			try
			{
				SharedPreferences prefs = context.getSharedPreferences(StringDecoder.decode(5992), Context.MODE_PRIVATE);
				
				dataCollectionDisabledValue = prefs.getInt(dataCollectionDisabledKey, -1);
			}
			catch (Exception e)
			{
			}
		}
	}
	
	public static int IsDataCollectionDisabled()
	{
		return dataCollectionDisabledValue;
	}
	
	public static void DisableDataCollection(int value)
	{
		if (mFirebaseAnalytics == null || context == null || dataCollectionDisabledKey == null)
		{
			return;
		}
		
		synchronized(mFirebaseAnalytics)
		{
			try
			{
				// The value is recorded before the branches, so a negative value is still kept and
				// persisted while collection is left untouched; for example, 0 enables, 3 disables
				// and -1 changes nothing.
				dataCollectionDisabledValue = value;
				
				if (value == 0)
				{
					mFirebaseAnalytics.setUserProperty(StringDecoder.decode(5983), StringDecoder.decode(5984));
					mFirebaseAnalytics.setAnalyticsCollectionEnabled(true);
				}
				else if (value > 0)
				{
					mFirebaseAnalytics.setUserProperty(StringDecoder.decode(5985), StringDecoder.decode(5986));
					mFirebaseAnalytics.setAnalyticsCollectionEnabled(false);
				}
				
				SharedPreferences prefs = context.getSharedPreferences(StringDecoder.decode(5987), Context.MODE_PRIVATE);
				
				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt(dataCollectionDisabledKey, value);
				editor.apply();
			}
			catch (Exception e)
			{
			}
		}
	}
	
	public static void ResetAnalyticsData()
	{
		if (mFirebaseAnalytics == null)
		{
			return;
		}
		
		synchronized(mFirebaseAnalytics)
		{
			try
			{
				// After Firebase's own data is reset, the local flag and this user's stored entry
				// are cleared, so the next SetUserId loads -1.
				mFirebaseAnalytics.resetAnalyticsData();
				
				dataCollectionDisabledValue = -1;
				
				if (context != null && dataCollectionDisabledKey != null)
				{
					SharedPreferences prefs = context.getSharedPreferences(StringDecoder.decode(5988), Context.MODE_PRIVATE);
					
					SharedPreferences.Editor editor = prefs.edit();
					editor.remove(dataCollectionDisabledKey);
					editor.apply();
				}
			}
			catch (Exception e)
			{
			}
		}
	}
	
	private static native boolean Attach();
    private static native void Detach();
    
    private static final class FirebaseLifecycleCallbacks implements Application.ActivityLifecycleCallbacks
	{

	  @Override
	  public void onActivityCreated(Activity activity, Bundle savedInstanceState)
	  {
		// Only the simple name is compared, so an activity class with that name in any package
		// matches.
		if (activity.getClass().getSimpleName().equals(StringDecoder.decode(7932)))
		{
			vcfirebase.getInstance().Initialize(activity);
	    }
	  }

	  @Override
		public void onActivityStarted(Activity activity)
	  {
	  }

	  @Override
		public void onActivityResumed(Activity activity)
	  {
	  }

	  @Override
		public void onActivityPaused(Activity activity)
	  {
	  }

	  @Override
		public void onActivityStopped(Activity activity)
	  {
	  }


	  @Override
		public void onActivitySaveInstanceState(
	      Activity activity,
	      Bundle outState)
	  {
	  }

	  @Override
		public void onActivityDestroyed(Activity activity)
	  {
	    if (activity.getClass().getSimpleName().equals(StringDecoder.decode(7933)))
		{
			vcfirebase.getInstance().Deinitialize();
	    }
	  }
	}
}
