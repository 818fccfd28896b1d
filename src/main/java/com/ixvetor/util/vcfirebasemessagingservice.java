/*
 * Connects Firebase Cloud Messaging, scheduled local alerts and native code for one game activity
 * held in a static field. Lifecycle callbacks registered by onCreate call Initialize when an
 * activity with a matching simple name is created; Initialize stores the activity, calls the
 * native Attach and scans the launch intent extras, and Deinitialize clears the activity on
 * destroy. Incoming data messages and launch extras both pass through processNotificationCommand,
 * which may save one value into the activity's private preferences. GetNotificationLockerCode
 * reads that value and ClearNotificationLockerCode removes it. Notification payloads are posted
 * directly, and SetLocalAlertNotification schedules a periodic worker that posts a title and text.
 */
package com.ixvetor.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.ixvetor.myteam2k26v2.R;
import com.ixvetor.myteam2k26v2.gameactivity;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import strings.StringDecoder;

public class vcfirebasemessagingservice extends FirebaseMessagingService
{
	private static final String TAG = null;
	
	// Registers this class with the string decoder before any string is read
	static
	{
		StringDecoder.initStaticFields(vcfirebasemessagingservice.class, 57);
	}
	
	private static final vcfirebasemessagingservice Instance = new vcfirebasemessagingservice();
	
	/**
	 * Set by Initialize and cleared by Deinitialize; every static helper that needs an activity
	 * returns early while this is null.
	 */
	private static Activity gameActivity = null;
	
	private static final String SEC_LOCKER_CODE_KEY = null;
	
	private static final int REQ_POST_NOTIFICATION_PERMISSION = 0;
	
	public static vcfirebasemessagingservice getInstance()
	{
		return Instance;
	}
	
	public void Initialize(Activity activity)
	{
		// The activity must be stored before extractStartupParams runs, because that method reads
		// it.
		gameActivity = activity;
		
		Attach();
		
		extractStartupParams();
	}
	
	public void Deinitialize()
	{
		gameActivity = null;
		
		Detach();
	}
	
	/**
	 * Does nothing until Initialize has stored an activity.
	 */
	public static void InitRemoteNotification()
	{
		String permission = StringDecoder.decode(5396);
		
		try
		{
			Activity activity = gameActivity;
			if (activity == null)
			{
				return;
			}
			
			if (activity == null)
			{
				return;
			}
			
			// When Play services are unavailable, the user is prompted to fix this, but setup
			// continues either way.
			if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity) != ConnectionResult.SUCCESS)
			{
				GoogleApiAvailability.getInstance().makeGooglePlayServicesAvailable(gameActivity);
			}
			
			FirebaseMessaging.getInstance().setAutoInitEnabled(true);
			
			try
			{
				String channelId = activity.getString(R.string.default_notification_channel_id);
				String channelName = activity.getString(R.string.default_notification_channel_name);
				
				NotificationManager notificationManager = activity.getSystemService(NotificationManager.class);
				// NotificationChannel needs API 26 or later; any failure here is swallowed and the
				// rest of the setup still runs.
				notificationManager.createNotificationChannel(new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT));
			}
			catch (Exception e)
			{
			}
			
			// The runtime notification permission exists only from Android 13.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU)
			{
				try
				{
					// The permission is requested only when it is not granted and no rationale
					// should be shown; the activity's permission result callback receives request
					// code 111.
					if ((ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) && !gameActivity.shouldShowRequestPermissionRationale(permission))
					{
						gameActivity.requestPermissions(new String[] { permission }, 111);
					}
				}
				catch (Exception e)
				{
				}
			}
			
			// The token arrives asynchronously, and the listener only reads it when the task
			// succeeded.
			FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>()
			{
				@Override
				public void onComplete(Task<String> task)
				{
					try
					{
						if (!task.isSuccessful())
						{
							return;
						}
						
						// Get new FCM registration token
						String token = task.getResult();
					}
					catch (Exception e)
					{
					}
				}
			});
		}
		catch (Exception e)
		{
		}
	}
	
	public void onCreate(Application application)
	{
		try
		{	
			application.registerActivityLifecycleCallbacks(new FirebaseMessagingLifecycleCallbacks());
		}
		catch(Exception e)
		{
		}
	}
	
	@Override
	public void onMessageReceived(RemoteMessage msg)
	{
		try
		{
			// handle data payload
			Map<String, String> data = msg.getData();
			// Only data messages that contain the marker key are handled here. Every entry is
			// copied as a string so that processNotificationCommand can read it the same way as
			// launch intent extras.
			if (data.containsKey(StringDecoder.decode(5412)))
			{
				Bundle extras = new Bundle();
				for (String key : data.keySet())
				{
					extras.putString(key, data.get(key));
				}
				
				processNotificationCommand(extras);
			}
			
			// handle notification payload
			if (msg.getNotification() != null)
			{
				// This runs independently of the data branch, so a message that carries both parts
				// triggers both.
				sendNotification(msg.getNotification());
			}
		}
		catch (Exception e)
		{
		}
	}
	
	private void sendNotification(RemoteMessage.Notification remoteNotification)
	{
		try
		{
			Context context = getApplicationContext();
			if (context == null)
			{
				return;
			}
			
			// Returns silently when the user has turned off notifications for the app.
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(StringDecoder.decode(5408));
			if (notificationManager.areNotificationsEnabled() == false)
			{
				return;
			}
			
			Intent intent = new Intent(context, gameactivity.class);
			// CLEAR_TOP brings an existing game activity to the top and finishes any activities
			// above it.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			
			// Request code 0 with the immutable flag, so every notification shares this one
			// PendingIntent.
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
			
			String channelId = remoteNotification.getChannelId();
			// Falls back to the default channel when the message names none.
			if (channelId == null)
			{
				channelId = context.getString(R.string.default_notification_channel_id);
			}
			
			Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			
			NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, channelId)
			   .setPriority(NotificationCompat.PRIORITY_DEFAULT)
			   .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
			   .setSmallIcon(R.mipmap.ic_launcher)
			   .setSound(defaultSoundUri)
			   .setContentIntent(pendingIntent)
			   .setAutoCancel(false);
			
			if (remoteNotification.getTitle() != null)
			{
				notificationBuilder.setContentTitle(remoteNotification.getTitle());
			}
			
			if (remoteNotification.getBody() != null)
			{
				notificationBuilder.setContentText(remoteNotification.getBody());
			}
			
			if (remoteNotification.getImageUrl() != null)
			{
				try
			    {
					// The image is downloaded synchronously on this thread; any failure leaves the
					// notification without a large icon.
					URL url = new URL(remoteNotification.getImageUrl().toString());
					URLConnection connection = (URLConnection)FirebasePerfUrlConnection.instrument(url.openConnection());
				    InputStream inputStream = connection.getInputStream();
				    Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
				    inputStream.close();
				    notificationBuilder.setLargeIcon(bitmap);
				}
				catch (Exception e)
			    {
				}
			}
			
			try
			{
				// The channel is created each time so that its id exists before posting;
				// recreating an existing channel does not change its importance.
				String channelName = context.getString(R.string.default_notification_channel_name);
				NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
				notificationManager.createNotificationChannel(notificationChannel);
			}
			catch (Exception e)
			{
			}
			
			// The fixed id 0 means each new notification replaces the one shown before.
			notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
		}
		catch (Exception e)
		{
		}
	}
	
	public static String GetNotificationLockerCode()
	{
		// This default is returned when there is no activity, no stored value, or a failed read.
		String result = StringDecoder.decode(5394);
		
		if (gameActivity == null)
		{
			return result;
		}
		
		try
		{
			// getPreferences uses a file private to this activity's class, so the value is shared
			// only with code that uses the same activity class.
			SharedPreferences prefs = gameActivity.getPreferences(Context.MODE_PRIVATE);
			
			result = prefs.getString(StringDecoder.decode(5395), result);
		}
		catch (Exception e)
		{
		}
		
		return result;
	}
	
	public static void ClearNotificationLockerCode()
	{
		if (gameActivity == null)
		{
			return;
		}
		
		try
		{
			SharedPreferences prefs = gameActivity.getPreferences(Context.MODE_PRIVATE);
			
			SharedPreferences.Editor editor = prefs.edit();
			editor.remove(StringDecoder.decode(5393));
			editor.apply();
		}
		catch (Exception e)
		{
		}
	}
	
	private static void saveNotificationData(String key, String value)
	{
		if (gameActivity == null)
		{
			return;
		}
		
		// Null or empty keys and values are ignored, so an empty command value never overwrites a
		// stored one.
		if ((key == null) || (value == null) || key.isEmpty() || value.isEmpty())
		{
			return;
		}
		
		try
		{
			SharedPreferences prefs = gameActivity.getPreferences(Context.MODE_PRIVATE);
			
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(key, value);
			editor.apply();
		}
		catch (Exception e)
		{
		}
	}
	
	private static void extractStartupParams()
	{
		try
		{
			Activity activity = gameActivity;
			if (activity == null)
			{
				return;
			}
			
			Intent startupIntent = activity.getIntent();
			if (startupIntent == null)
			{
				return;
			}
			
			Bundle extras = startupIntent.getExtras();
			if (extras == null)
			{
				return;
			}
			
			// Only launch intents whose extras contain the marker key are processed.
			if (extras.containsKey(StringDecoder.decode(5400)))
			{
				processNotificationCommand(extras);
			}
		}
		catch (Exception e)
		{
		}
	}
	
	private static void processNotificationCommand(Bundle extras)
	{
		final String commandKey = StringDecoder.decode(5401);
		// Bundle.getString returns this default for both missing and null entries, so the equals
		// calls below never see null.
		final String defaultValue = StringDecoder.decode(5402);
		
		try
		{
			if (extras == null)
			{
				return;
			}
			
			if (extras.containsKey(commandKey))
			{
				String commandValue = extras.getString(commandKey, defaultValue);
				// Only one command value and one data key are acted on, and for that pair the data
				// value is saved under a fixed preference key; all other extras are ignored.
				if (commandValue.equals(StringDecoder.decode(5403)))
				{
					String dataKey = extras.getString(StringDecoder.decode(5404), defaultValue);
					String dataValue = extras.getString(StringDecoder.decode(5405), defaultValue);
					if (dataKey.equals(StringDecoder.decode(5406)))
					{
						saveNotificationData(StringDecoder.decode(5407), dataValue);
					}
				}
			}
		}
		catch (Exception e)
		{
		}
	}
	
	/**
	 * Runs for each delivered intent before the standard FCM handling.
	 */
	@Override
	public void handleIntent(Intent intent)
	{
		try
		{
			Context context = getApplicationContext();
			if (intent != null && context != null)
			{
				intent.getAction();
				intent.getStringExtra(StringDecoder.decode(5409));
				
				Bundle extras = intent.getExtras();
				
				// With the marker key present, the command is processed here only when this
				// process is ranked at IMPORTANCE_SERVICE importance.
				if (extras != null && extras.containsKey(StringDecoder.decode(5410)))
				{
					ActivityManager activityManager = (ActivityManager) context.getSystemService(StringDecoder.decode(5411));
					List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = activityManager.getRunningAppProcesses();
					if (runningAppProcesses != null)
					{
						int foregroundPid = android.os.Process.myPid(); 
						for (ActivityManager.RunningAppProcessInfo appProcessInfo : runningAppProcesses)
						{
							if (appProcessInfo.pid == foregroundPid)
							{
								if (appProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE)
								{
									processNotificationCommand(extras);
								}
								// The search stops at this process's own entry, whatever its
								// importance.
								break;
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
		}
		
		// super is always called, even after processing or a swallowed exception, so the standard
		// handling still runs.
		super.handleIntent(intent);
	}
	
	/**
	 * WorkManager runs this worker once per period of the schedule set by
	 * SetLocalAlertNotification.
	 */
	public static final class AlertScheduleWorker extends Worker
	{
		public AlertScheduleWorker(Context context, WorkerParameters params)
		{
			super(context, params);
		}
		
		@Override
		public Result doWork()
		{
			try
			{
				Context context = getApplicationContext();
				if (context == null)
				{
					return Result.failure();
				}
				
				Data inputData = this.getInputData();
				
				String m_title = inputData.getString(StringDecoder.decode(1183));
				String m_text = inputData.getString(StringDecoder.decode(1184));
				
				// A missing or empty title or text fails the run without posting anything.
				if ((m_title == null) || (m_text == null) || m_title.isEmpty() || m_text.isEmpty())
				{
					return Result.failure();
				}
				
				NotificationManager notificationManager = (NotificationManager) context.getSystemService(StringDecoder.decode(1185));
				if (notificationManager.areNotificationsEnabled() == false)
				{
					return Result.failure();
				}
				
				Intent intent = new Intent(context, gameactivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				
				PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
				
				String channelId = context.getString(R.string.default_notification_channel_id);
				
				Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
				
				NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, channelId)
				   .setPriority(NotificationCompat.PRIORITY_DEFAULT)
				   .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
				   .setSmallIcon(R.mipmap.ic_launcher)
				   .setSound(defaultSoundUri)
				   .setContentIntent(pendingIntent)
				   .setAutoCancel(false);
				
				notificationBuilder.setContentTitle(m_title);
				notificationBuilder.setContentText(m_text);
				
				try
				{
					String channelName = context.getString(R.string.default_notification_channel_name);
					NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
					notificationManager.createNotificationChannel(notificationChannel);
				}
				catch (Exception e)
				{
				}
				
				// It shares id 0 with pushed notifications, so a scheduled alert and a pushed
				// notification replace each other.
				notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
	        }
			catch (Exception e)
			{
			}
			
			// Success is reported even when an exception was swallowed above.
			return Result.success();
		}
	};
	
	@Override
	public void onNewToken(String token)
	{
	}
	
	/**
	 * Any earlier schedule with the same tag is replaced; does nothing without a stored activity.
	 */
	public static void SetLocalAlertNotification(String m_title, String m_text, int afterSeconds)
	{
		try
		{
			Activity activity = gameActivity;
			if (activity == null)
			{
				return;
			}
			
			// Each run needs a network connection and a battery that is not low.
			Constraints constraints = new Constraints.Builder()
					.setRequiredNetworkType(NetworkType.CONNECTED)
					.setRequiresBatteryNotLow(true)
					.build();
			
			String workerTag = StringDecoder.decode(5397);
			
			long afterSeconds2 = afterSeconds;
			// WorkManager's shortest periodic interval is 15 minutes. For example, 60 gives a
			// 900-second period with the first run after 60 seconds, while 3600 gives both a
			// 3600-second period and delay.
			if (afterSeconds2 <= 15 * 60)
			{
				// Clamp the repeat interval to at least 15 minutes
				afterSeconds2 = 15 * 60;
			}
			
			PeriodicWorkRequest workRequest = new PeriodicWorkRequest.Builder(AlertScheduleWorker.class, afterSeconds2, TimeUnit.SECONDS)
					.setInitialDelay(afterSeconds, TimeUnit.SECONDS)
					.addTag(workerTag)
					.setConstraints(constraints)
					.setInputData(
							new Data.Builder()
									.putString(StringDecoder.decode(5398), m_title)
									.putString(StringDecoder.decode(5399), m_text)
									.build())
					.build();
			
			// REPLACE cancels any existing unique work with this name before enqueuing, so only
			// one alert schedule exists at a time.
			WorkManager.getInstance(activity).enqueueUniquePeriodicWork(workerTag, ExistingPeriodicWorkPolicy.REPLACE, workRequest);
		}
		catch (Exception e)
		{
		}
	}

	private static native boolean Attach();
    private static native void Detach();
    
    private static final class FirebaseMessagingLifecycleCallbacks implements Application.ActivityLifecycleCallbacks
	{

	  @Override
	  public void onActivityCreated(Activity activity, Bundle savedInstanceState)
	  {
		// Only the simple name is compared, so an activity class with that name in any package
		// matches.
		if (activity.getClass().getSimpleName().equals(StringDecoder.decode(544)))
		{
			vcfirebasemessagingservice.getInstance().Initialize(activity);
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
	    if (activity.getClass().getSimpleName().equals(StringDecoder.decode(545)))
		{
			vcfirebasemessagingservice.getInstance().Deinitialize();
	    }
	  }
	}
};
