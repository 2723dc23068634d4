/*
 * Application subclass whose onCreate only runs the base multidex startup.
 */
package com.velvovan.DCPortableGameClient;

import android.support.multidex.MultiDexApplication;

public class App extends MultiDexApplication{
    
    @Override
    public void onCreate() {
        super.onCreate();        
    }
    
}
