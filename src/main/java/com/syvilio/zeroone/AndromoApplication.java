package com.syvilio.zeroone;

import android.app.Application;
import android.content.Context;

/**
 * The app's Application: keeps the application context for classes that have no context of
 * their own.
 */
public class AndromoApplication extends Application {

    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }

    /**
     * Null until onCreate has run, so a class that calls this earlier gets null.
     */
    public static Context getAppContext() {
        return appContext;
    }
}
