/*
 * Schedules and cancels the repeating broadcast that drives one widget's refresh. Both methods
 * build the same intent for the widget's id, so the PendingIntent that scheduleAlarm registers is
 * the one that cancelAlarm later matches and removes.
 */
package org.melberia.android.tview;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class WidgetAlarms
{
  
  static void cancelAlarm(Context context, int appWidgetId)
  {
    Intent updateIntent = new Intent(context, WidgetProvider.class);
    updateIntent.setAction("org.melberia.tview.widget.update");
    updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { appWidgetId });
    // The per-widget data URI keeps each widget's intent distinct. PendingIntent matching ignores
    // extras, so without it every widget would share one PendingIntent under request code 0.
    updateIntent.setData(Uri.parse("http://widget.example/" + appWidgetId));
    PendingIntent pendingUpdateIntent = PendingIntent.getBroadcast(context, 0, updateIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    AlarmManager alarms = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
    alarms.cancel(pendingUpdateIntent);
  }
  
  // Replaces any existing alarm with one that repeats every period seconds
  static void scheduleAlarm(Context context, int appWidgetId, int period)
  {
    cancelAlarm(context, appWidgetId);
    
    Intent updateIntent = new Intent(context, WidgetProvider.class);
    updateIntent.setAction("org.melberia.tview.widget.update");
    updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { appWidgetId });
    updateIntent.setData(Uri.parse("http://widget.example/" + appWidgetId));
    PendingIntent pendingUpdateIntent = PendingIntent.getBroadcast(context, 0, updateIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    AlarmManager alarms = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
    // RTC counts from now and does not wake a sleeping device. The alarm repeats every period*1000
    // ms, so 300 gives 300000.
    alarms.setRepeating(AlarmManager.RTC, System.currentTimeMillis(), 1000 * period, pendingUpdateIntent);
  }

}
