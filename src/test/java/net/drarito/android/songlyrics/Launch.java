package net.drarito.android.songlyrics;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import songserver.SongServer;

/**
 * The app's start: "mvn -q test -Dtest=Launch" serves stubs/songs.json (or -Dsongs=FILE) with the
 * song server's stand-in, launches MainActivity as Android would, runs the download service that
 * it starts, and prints what the main screen shows. The tests drive the app through these helpers.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() throws Exception {
        // Port 0 lets the server pick a free port. Its address is set as songlyrics.host before
        // the activity starts, so the service it launches reaches this server.
        SongServer server = SongServer.start(Paths.get(System.getProperty("songs", "stubs/songs.json")), 0);
        System.setProperty("songlyrics.host", server.address());
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        runStartedService();
        System.out.println(screen(activity));
        server.stop();
    }

    /** Does Android's part for the service that the app started, and waits until it stops itself. */
    static DownloadDataService runStartedService() throws InterruptedException {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        ServiceController<DownloadDataService> service = Robolectric.buildService(DownloadDataService.class, intent).create();
        // Robolectric does not run started services by itself. This delivers the intent the
        // activity queued.
        service.startCommand(0, 1);
        // The service works off the main thread. This waits at most 200 × 25 ms = 5 s for it to
        // stop itself, then carries on either way.
        for (int i = 0; i < 200 && !shadowOf(service.get()).isStoppedBySelf(); i++) {
            Thread.sleep(25);
        }
        // Runs what the service posted to the main looper, such as the toast the tests check.
        shadowOf(getMainLooper()).idle();
        return service.get();
    }

    /** The song rows ("name | artists", a star for a bookmark), then each drawer's rows, [x] where checked. */
    static String screen(MainActivity activity) {
        shadowOf(getMainLooper()).idle();
        RecyclerView list = activity.findViewById(R.id.song_list);
        // Without a measure and layout pass the RecyclerView has no children. 480 × 2000 px gives
        // room for every row these tests expect.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        StringBuilder sb = new StringBuilder("Songs:\n");
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            sb.append("  ").append(((TextView) row.findViewById(android.R.id.text1)).getText())
                    .append(" | ").append(((TextView) row.findViewById(android.R.id.text2)).getText())
                    .append(((ImageView) row.findViewById(R.id.star)).getVisibility() == View.VISIBLE ? " *" : "").append('\n');
        }
        drawer(sb.append("Artists:\n"), activity.findViewById(R.id.artists));
        drawer(sb.append("Topics:\n"), activity.findViewById(R.id.topics));
        return sb.toString();
    }

    private static void drawer(StringBuilder sb, ListView lv) {
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            // Rows come from the adapter, not from the ListView's children, so rows that were
            // never laid out still count.
            View row = lv.getAdapter().getView(i, null, lv);
            // The cast holds because both drawer adapters use a row that is a single TextView.
            sb.append(lv.isItemChecked(i) ? "  [x] " : "  [ ] ").append(((TextView) row).getText()).append('\n');
        }
    }
}
