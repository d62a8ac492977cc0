/*
 * Widget provider that turns broadcasts into widget refreshes. A reload tap, the repeating RTC
 * alarm and a boot broadcast all lead to onUpdate. onUpdate shows the progress bar and hands the
 * widget ids to ICWidgetForegroundService, which does the fetch and the drawing. onEnabled arms an
 * inexact 15-minute alarm, and onDisabled cancels it once no instance of this provider remains. A
 * tap on the widget body opens a view URI built from the widget's station and today's date. Size
 * changes toggle the graph view and store that choice in the shared widget preferences, where the
 * service reads it back.
 */
package fr.caldarix.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.content.ContextCompat;

import fr.caldarix.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ICWidget extends AppWidgetProvider {
    /**
     * Action of the reload broadcast. ICWidgetForegroundService writes the same string literally
     * when it builds the reload intent, so both places must change together.
     */
    private final static String MyOnClick = "myOnclickTag";
    private Handler mHandler = new Handler();
    AppWidgetManager appWidgetManager;
    Context context;
    RemoteViews views;
    SimpleDateFormat sdf1 = new SimpleDateFormat( "yyyy-MM-dd");
    /**
     * Only a reload tap sets this to true. onUpdate passes its value as EXTRA_DISPLAYTOAST so that
     * the service shows a toast after refreshing.
     */
    boolean display_toast = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base call dispatches the standard widget actions (update, enabled, disabled, options
        // changed) to the overrides below, before the custom actions are matched.
        super.onReceive(context, intent);
        Log.i("ICWIDGET","Onreceive: "+intent.getAction());
        // Reload tap: the 'widgetid' extra names one widget, with 0 used when it is missing, so
        // only that widget is refreshed, with the toast enabled.
        if (MyOnClick.equals(intent.getAction())) {
            // force update
            int[] updateIds = new int[1];
            int widgetId = intent.getIntExtra("widgetid",0);
            Log.i("ICWIDGET","onclick on widget "+widgetId);
            updateIds[0] = widgetId;
            display_toast = true;
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            onUpdate(context, appWidgetManager, updateIds);
        } else if ("updateWidget".equals(intent.getAction())) {
            // Fired by the repeating alarm from onEnabled. It refreshes every placed instance of
            // this provider, found through its component name.
            Log.i("ICWIDGET","RTC alarm");
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            ComponentName componentName = new ComponentName(context.getPackageName(), this.getClass().getName());
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);
            onUpdate(context, AppWidgetManager.getInstance(context), appWidgetIds);
        } else if ("updateWidgetWithData".equals(intent.getAction())) {
            // Paints a widget directly from extras. The id key here is 'widgetId', unlike the
            // 'widgetid' key that click intents carry, and an id of 0 is ignored.
            Bundle bundle = intent.getExtras();
            Log.i("ICWIDGET","got libelle:"+intent.getStringExtra("libelle"));
            int widgetId = intent.getIntExtra("widgetId",0);
            if (widgetId != 0) {
                updateViewFromIntent(context, intent, widgetId);
            }
        } else if ("clickOtherTag".equals(intent.getAction())) {
            // Body tap: builds a view URI from the stationId extra and today's date in sdf1
            // format. It is started in a new task because a receiver context is not an activity,
            // and nothing happens if no activity resolves it.
            Uri webpage = Uri.parse("caldarix://station-meteo/"+intent.getStringExtra("stationId")+"/"+sdf1.format(new Date())+"/");
            Intent webIntent = new Intent(Intent.ACTION_VIEW, webpage);
            webIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (webIntent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(webIntent);
            }
        } else if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {
            // set the alarm again after the phone reboots
            onEnabled(context);
        }
    }

    protected String getLibelle(Intent intent) {
        String libelle = intent.getStringExtra("libelle");
        return libelle;
    }

    // update the view with data from intent (rather than restarting a task)
    protected void updateViewFromIntent(Context context,Intent intent, int widgetId) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);
        // data recup
        Log.i("ICWIDGET","got libelle again:"+intent.getStringExtra("libelle"));
        // -999 is used when the extra is absent and is then displayed as -999.0.
        Double temperature = intent.getDoubleExtra("temperature",-999);
        Log.i("ICWIDGET","got temperature:"+temperature);
        // view
        views.setTextViewText(R.id.text225, getLibelle(intent));
        views.setTextViewText(R.id.widget_heure,"66:88");
        // String.format uses the default locale, so the decimal separator may be a comma.
        views.setTextViewText(R.id.widget_temperature,String.format("%.1f",temperature));
        appWidgetManager.updateAppWidget(widgetId, views);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        // The alarm targets this provider with action updateWidget, which onReceive maps to a
        // refresh of all instances.
        Intent intent = new Intent(context, this.getClass());
        intent.setAction("updateWidget");
        // FLAG_CANCEL_CURRENT discards any existing pending intent matching this one before a new
        // one is created.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The first trigger is now, then roughly every 900000 ms (15 min). RTC does not wake the
        // device, so delivery waits until it is awake.
        alarmManager.setInexactRepeating(AlarmManager.RTC,
                System.currentTimeMillis(),
                15 * 60 * 1000, // update every 15 mins
                pendingIntent);
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context.getPackageName(), this.getClass().getName()));
        // The alarm is cancelled only when no instance remains. Cancel matches the pending intent
        // by action, component and request code; extras do not take part in the match.
        if (appWidgetIds.length == 0) {
            Intent intent = new Intent(context, this.getClass());
            intent.setAction("updateWidget");
            intent.putExtra("widgetid", 0);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
                    intent,
                    PendingIntent.FLAG_IMMUTABLE);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pendingIntent);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        // begin
        Log.i("ICWIDGET","onUpdate");
        this.context = context;
        this.appWidgetManager = appWidgetManager;
        SharedPreferences sharedPreferences = context.getSharedPreferences("fr.caldarix.widgetprefs", Context.MODE_PRIVATE);
        // show the progress bar while loading
        final RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);
        views.setViewVisibility(R.id.widget_progressbar,View.VISIBLE);
        views.setViewVisibility(R.id.btnReloadWidget,View.INVISIBLE);
        appWidgetManager.updateAppWidget(appWidgetIds, views);
        // start intentservice
        Intent intent = new Intent(context.getApplicationContext(), ICWidgetForegroundService.class);
        intent.putExtra(ICWidgetForegroundService.EXTRA_WIDGETIDS, appWidgetIds);
        intent.putExtra(ICWidgetForegroundService.EXTRA_DISPLAYTOAST, display_toast);
        intent.setAction(ICWidgetForegroundService.ACTION_UPDATE_WIDGET);
        ContextCompat.startForegroundService(context, intent);
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        // recup height and width
        int minWidth = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
        int minHeight = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
        Log.i("ICWIDGET", "new height = "+minHeight+" new width = "+minWidth);
        boolean graphVisible = false;
        // These views carry only the graph visibility and are applied to this single widget.
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);
        if (minWidth > 200) {
            views.setViewVisibility(R.id.widget_graph, View.VISIBLE);
            graphVisible = true;
        } else {
            views.setViewVisibility(R.id.widget_graph, View.INVISIBLE);
            graphVisible = false;
        }
        // update view
        appWidgetManager.updateAppWidget(appWidgetId, views);
        // save state
        SharedPreferences sharedPreferences = context.getSharedPreferences("fr.caldarix.widgetprefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // The key is 'Widget' + id + '_graphVisible', e.g. Widget42_graphVisible, the same key
        // onHandleIntent reads. commit writes synchronously, so the value is stored before this
        // returns.
        editor.putBoolean("Widget" + appWidgetId+"_graphVisible", graphVisible);
        editor.commit();
    }

    /**
     * Builds a broadcast back to this provider with the id under 'widgetid', the key onReceive
     * reads. Using the widget id as request code keeps one pending intent per widget, since
     * differing extras alone do not make pending intents distinct.
     */
    protected PendingIntent getPendingSelfIntent(Context context, String action, int widgetId) {
        // An intent directed at yourself
        // include the widgetId in the intent
        // so we know which widgetId the intent was fired for later in
        // onReceive
        Intent intentMyself = new Intent(context, this.getClass());
        intentMyself.setAction(action);
        intentMyself.putExtra("widgetid", widgetId);
        return PendingIntent.getBroadcast(context, widgetId, intentMyself, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
