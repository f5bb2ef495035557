/*
 * Stores the running Application in a static field on creation, giving code a process-wide
 * Context.
 */
package io.dcloud.uniplugin;

import android.app.Application;
import android.content.Context;

public class ModuleApplication extends Application {
    public static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
    }
}
