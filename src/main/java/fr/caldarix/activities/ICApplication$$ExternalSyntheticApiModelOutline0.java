/*
 * Static helpers that call getSystemService(Class) on an ICApplication or on either widget
 * foreground service, and that construct a NotificationChannel from an id, a name and an
 * importance. The overloads of m differ only in their parameter types, so the caller's argument
 * types pick which one runs.
 */
package fr.caldarix.activities;

import android.app.NotificationChannel;

import fr.caldarix.widget.ICWidgetForegroundService;
import fr.caldarix.widget.ICWidgetSatForegroundService;

public final /* synthetic */ class ICApplication$$ExternalSyntheticApiModelOutline0 {
    public static /* synthetic */ Object m(ICApplication iCApplication, Class cls) {
        return iCApplication.getSystemService(cls);
    }

    public static /* synthetic */ NotificationChannel m(String str, CharSequence charSequence, int i) {
        return new NotificationChannel(str, charSequence, i);
    }

    public static /* synthetic */ Object m(ICWidgetForegroundService iCWidgetForegroundService, Class cls) {
        return iCWidgetForegroundService.getSystemService(cls);
    }

    public static /* synthetic */ Object m(ICWidgetSatForegroundService iCWidgetSatForegroundService, Class cls) {
        return iCWidgetSatForegroundService.getSystemService(cls);
    }
}
