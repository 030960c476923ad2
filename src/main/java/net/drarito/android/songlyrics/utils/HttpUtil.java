package net.drarito.android.songlyrics.utils;

import android.os.Build;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URL;
import java.util.List;

import net.drarito.android.songlyrics.BuildConfig;
import net.drarito.android.songlyrics.model.Song;

/**
 * Client for the remote song list. tk, av and ov are sent as query parameters with each request.
 * The system property songlyrics.host, when set, gives the server's address.
 */
public class HttpUtil {

    public static String tk = "YOUR_API_TOKEN";
    public static int ov = Build.VERSION.SDK_INT;
    public static int av = BuildConfig.VERSION_CODE;

    /**
     * Fetches songs changed after updatedSince and maps the JSON array straight to Song objects.
     * Network or parse failures surface as IOException.
     */
    public static List<Song> fetchSongs(long updatedSince) throws IOException {
        ObjectMapper mapper = new ObjectMapper();
        TypeReference<List<Song>> typeRef = new TypeReference<List<Song>>() {
        };
        return mapper.readValue(new URL(System.getProperty("songlyrics.host", "https://api.lyrics-host.example") + "/song/list.json?updatedSince=" + updatedSince + "&tk=" + tk + "&av=" + av + "&ov=" + ov), typeRef);
    }
}
