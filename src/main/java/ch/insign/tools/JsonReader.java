package ch.insign.tools;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.Charset;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads a UTF-8 JSON reply from a URL. The stream is closed even when reading or parsing fails.
 */
public class JsonReader {

    /**
     * The reply must be a top-level JSON array; anything else throws JSONException.
     */
    public static JSONArray readFromUrl(String url) throws IOException, JSONException {
        return new JSONArray(readTextFromUrl(url));
    }

    /**
     * The reply must be a top-level JSON object; anything else throws JSONException.
     */
    public static JSONObject readObjectFromUrl(String url) throws IOException, JSONException {
        return new JSONObject(readTextFromUrl(url));
    }

    private static String readTextFromUrl(String url) throws IOException {
        InputStream is = new URL(url).openStream();
        try {
            Reader rd = new BufferedReader(new InputStreamReader(is, Charset.forName("UTF-8")));
            StringBuilder sb = new StringBuilder();
            int cp;
            while ((cp = rd.read()) != -1) {
                sb.append((char) cp);
            }
            return sb.toString();
        } finally {
            is.close();
        }
    }
}
