/*
 * Gives services typed access to the application's App instance.
 */
package net.drarito.android.songlyrics;

import android.app.Service;

public abstract class BaseService extends Service {
    public App getApp() {
        return (App) getApplication();
    }
}
