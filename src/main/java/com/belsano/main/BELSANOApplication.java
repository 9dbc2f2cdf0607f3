/*
 * Application subclass that gives PassportMiit the base context in attachBaseContext, then runs
 * BELSANO's application-level setup in onCreate using the application context.
 */
package com.belsano.main;

import android.app.Application;
import android.content.Context;

public class BELSANOApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        BELSANO.getInstance().NBApplicationInit(getApplicationContext());
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        PassportMiit.getInstance().attachBaseContext(base);
    }
}
