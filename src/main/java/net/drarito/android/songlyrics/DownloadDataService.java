/*
 * Downloads songs changed since the database's last update on a background thread, saves them, and
 * announces the result. onCreate binds a handler to the main looper; each start command spawns a
 * Task thread and shows a toast. The Task fetches through HttpUtil, saves through DBHelper, posts
 * the save message as a toast on the main thread, then sends a local broadcast that receivers
 * reload on. The service stops itself in finally, whether the download finishes or throws.
 */
package net.drarito.android.songlyrics;

import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.List;

import net.drarito.android.songlyrics.model.Song;
import net.drarito.android.songlyrics.utils.DBHelper;
import net.drarito.android.songlyrics.utils.HttpUtil;

public class DownloadDataService extends BaseService {
    public static final String INTENT_ACTION_DOWNLOAD_COMPLETE = "net.drarito.android.songlyrics.DATA_UPDATED";
    private Handler mainThreadHandler;

    @Override
    public void onCreate() {
        super.onCreate();
        // Toasts must be shown on the main thread, so Task posts its result message through this
        // handler.
        mainThreadHandler = new Handler(getMainLooper());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        new Thread(new Task()).start();
        Toast.makeText(this, "Downloading database", Toast.LENGTH_SHORT).show();
        // With START_NOT_STICKY, the system does not restart the service to redo the download if
        // the process is killed.
        return START_NOT_STICKY;
    }

    private class Task implements Runnable {
        @Override
        public void run() {
            try {
                Log.e("DLService","download started");
                DBHelper dbHelper = getApp().getDbHelper();
                // getLastUpdated limits the fetch to songs newer than what is stored.
                List<Song> songs = HttpUtil.fetchSongs(dbHelper.getLastUpdated());
                Log.e("DLService",songs.size()+" songs downloaded, saving");
                String notify = dbHelper.saveAll(songs);
                mainThreadHandler.post(()->{
                    Toast.makeText(DownloadDataService.this, notify, Toast.LENGTH_SHORT).show();
                });
                Log.e("DLService",songs.size()+" songs saved");
                notifyDatabaseUpdated();
            } catch (IOException e) {
                Log.e("DLService","dl",e);
            } finally {
                DownloadDataService.this.stopSelf();
            }
        }
    }

    private void notifyDatabaseUpdated(){
        Intent intent = new Intent(INTENT_ACTION_DOWNLOAD_COMPLETE);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is used only through startService.
        return null;
    }
}
