/*
 * Widget provider that hands its work to ICWidgetSatForegroundService. Each update loads the
 * widget's config, sets a fixed text in the shared widget layout and starts the service once per
 * widget id. A clickPlay broadcast starts the same service with a play-animation action for one
 * widget. The enable, disable and delete callbacks do nothing.
 */
package fr.caldarix.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RemoteViews;

import androidx.core.content.ContextCompat;

import fr.caldarix.R;

public class ICWidgetSat extends AppWidgetProvider {

    private android.os.Bundle config;

    @Override
    public void onReceive(android.content.Context context, Intent intent) {
        super.onReceive(context, intent);
        if ("clickPlay".equals(intent.getAction())) {
            Intent intentService = new Intent(context.getApplicationContext(), ICWidgetSatForegroundService.class);
            // The id is read from the 'widgetid' extra, 0 if absent, and passed under
            // ICWidgetForegroundService's EXTRA_WIDGETID key.
            intentService.putExtra(ICWidgetForegroundService.EXTRA_WIDGETID, intent.getIntExtra("widgetid",0));
            intentService.setAction("fr.caldarix.widget.action.PLAY_ANIM");
            ContextCompat.startForegroundService(context, intentService);
        }
    }

    @Override
    public void onUpdate(android.content.Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        final int N = appWidgetIds.length;
        for (int i=0; i<N; i++) {
            int appWidgetId = appWidgetIds[i];
            // config is overwritten on each pass, so after the loop it holds the last widget's
            // config.
            config = ICWidgetSatConfigureActivity.getWidgetConfig(context, appWidgetId);
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);
            views.setTextViewText(R.id.appwidget_text, "FF:00");
            appWidgetManager.updateAppWidget(appWidgetId, views);
            Intent intentService = new Intent(context.getApplicationContext(), ICWidgetSatForegroundService.class);
            // Each widget gets its own service start, with a one-element id array under the
            // platform's EXTRA_APPWIDGET_IDS key.
            intentService.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{appWidgetId});
            intentService.setAction("fr.caldarix.widget.action.UPDATE_WIDGET");
            ContextCompat.startForegroundService(context, intentService);
        }
    }

    @Override
    public void onEnabled(android.content.Context context) {
    }

    @Override
    public void onDisabled(android.content.Context context) {
    }

    @Override
    public void onDeleted(android.content.Context context, int[] appWidgetIds) {
    }
}
