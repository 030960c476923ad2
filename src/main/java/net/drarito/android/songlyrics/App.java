package net.drarito.android.songlyrics;

import android.app.Application;

import net.drarito.android.songlyrics.utils.DBHelper;

/**
 * The application holds the DBHelper that the service and the fragments share.
 */
public class App extends Application {
    private DBHelper dbHelper;

    @Override
    public void onCreate() {
        super.onCreate();
        dbHelper = new DBHelper(this);
    }

    public DBHelper getDbHelper() {
        return dbHelper;
    }
}
