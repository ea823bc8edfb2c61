/*
 * Turns each incoming Firebase Cloud Messaging notification message into a system notification.
 * onMessageReceived drops data-only messages and passes the title and body to sendNotification.
 * sendNotification picks the activity class to open via getActivity, builds the notification, on
 * Android O and later on a high-importance channel, and posts it. It then saves the title and body
 * to the default SharedPreferences. getActivity reads the framework's ActivityThread records by
 * reflection to find an activity that is not paused.
 */
package jp.melledex.MelledexApp.hs23gr;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Map;

import jp.melledex.MelledexApp.common.utils.Utils;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
  // これにpush通知を送ってもらう。
  public final static String NOTIFICATION_CHANNEL_ID = "10001";
  private Context mContext;
  private NotificationCompat.Builder mBuilder;
  private NotificationManager mNotificationManager;


  @Override
  public void onMessageReceived(RemoteMessage remoteMessage) {
    super.onMessageReceived(remoteMessage);

      // A data-only message has no notification payload (getNotification() returns null), so
      // nothing is shown for it.
      if (remoteMessage.getNotification() == null) return;
      try {
          sendNotification(remoteMessage.getNotification().getTitle(),remoteMessage.getNotification().getBody());
      } catch (ClassNotFoundException e) {
          e.printStackTrace();
      } catch (NoSuchMethodException e) {
          e.printStackTrace();
      } catch (InvocationTargetException e) {
          e.printStackTrace();
      } catch (IllegalAccessException e) {
          e.printStackTrace();
      } catch (NoSuchFieldException e) {
          e.printStackTrace();
      }
  }

  //メッセージを受け取ったときに通知を出す。
  @SuppressLint("NewApi")
  private void sendNotification(String title, String body) throws ClassNotFoundException, NoSuchMethodException, InvocationTargetException, IllegalAccessException, NoSuchFieldException {

    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
      ActivityManager am = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
      List<ActivityManager.RunningTaskInfo> task_info_list = am.getRunningTasks(1);
      ComponentName component_name = task_info_list.isEmpty() ? null : task_info_list.get(task_info_list.size() - 1).baseActivity;
      // Tapping the notification opens the class of the activity found by getActivity. When none
      // is found, or the lookup fails, it falls back to SplashActivity.
      Activity act = null;
      try {
          act = getActivity();
      } catch (ReflectiveOperationException e) {
          e.printStackTrace();
      }
      Intent resultIntent = new Intent(this, act == null ? SplashActivity.class : act.getClass());
      // MAIN plus LAUNCHER with CLEAR_TOP brings the chosen activity forward on tap, clearing any
      // activities above it if it is already in the task.
      resultIntent.setAction(Intent.ACTION_MAIN);
      resultIntent.addCategory(Intent.CATEGORY_LAUNCHER);
      resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      Bundle data = new Bundle();
      data.putString("buzz", "buzz");
      resultIntent.putExtras(data);

      PendingIntent notificationPendingIntent = Utils.getNotificationPendingIntent(this, resultIntent);

      mBuilder = new NotificationCompat.Builder(this);
      mBuilder.setSmallIcon(R.drawable.push);
      // Auto-cancel removes the notification once tapped; the accent colour is opaque red (alpha
      // 255, red 0xff, green and blue 0).
      mBuilder.setContentTitle(title)
              .setContentText(body)
              .setAutoCancel(true)
              .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
              .setColor(Color.argb(255, 0xff, 0, 0))
              .setContentIntent(notificationPendingIntent);

      mNotificationManager =
              (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

      // Since android Oreo notification channel is needed.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          // From Android O the channel, not the builder, decides importance, lights and vibration;
          // creating a channel again with an existing id does not add a second one.
          int importance = NotificationManager.IMPORTANCE_HIGH;
          NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "NOTIFICATION_CHANNEL_NAME", importance);
          notificationChannel.enableLights(true);
          notificationChannel.setLightColor(Color.RED);
          notificationChannel.enableVibration(true);
          // The pattern alternates off and on durations in milliseconds, starting with a 100 ms
          // delay.
          notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
          mBuilder.setChannelId(NOTIFICATION_CHANNEL_ID);
          mNotificationManager.createNotificationChannel(notificationChannel);
      }
      // Fixed id 0 means each new message replaces the previous notification instead of stacking.
      mNotificationManager.notify(0, mBuilder.build());

      // Stores the latest body and title; each message overwrites the previous pair.
      SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
      editor.putString("msgPushNotification", body).commit();
      editor.putString("titlePushNotification",title).commit();
      editor.apply();
  }

    /**
     * Returns the activity of the first non-paused record in ActivityThread's mActivities map, in
     * the map's iteration order. Returns null when the map is null, empty or holds only paused
     * records. Lookup failures surface as the declared reflective exceptions.
     */
    public static Activity getActivity() throws ClassNotFoundException, NoSuchMethodException, NoSuchFieldException, InvocationTargetException, IllegalAccessException {
        Class activityThreadClass = Class.forName("android.app.ActivityThread");
        // invoke takes null because currentActivityThread is static.
        Object activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null);
        Field activitiesField = activityThreadClass.getDeclaredField("mActivities");
        // setAccessible lets the reads below proceed whatever access modifiers these fields carry.
        activitiesField.setAccessible(true);

        Map<Object, Object> activities = (Map<Object, Object>) activitiesField.get(activityThread);
        if (activities == null)
            return null;

        for (Object activityRecord : activities.values()) {
            Class activityRecordClass = activityRecord.getClass();
            Field pausedField = activityRecordClass.getDeclaredField("paused");
            pausedField.setAccessible(true);
            if (!pausedField.getBoolean(activityRecord)) {
                Field activityField = activityRecordClass.getDeclaredField("activity");
                activityField.setAccessible(true);
                return (Activity) activityField.get(activityRecord);
            }
        }
        return null;
    }

  }
