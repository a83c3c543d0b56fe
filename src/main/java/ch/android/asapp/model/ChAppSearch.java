/*
 * Fetches app listings from a remote server and turns them into ChApp objects. Query parameters
 * collect in one map: the constructor picks "part" and "whichQuery" from the SearchType, the
 * fluent setters add or overwrite other keys, and getSearchResult adds the paging keys. It then
 * appends every entry to a base URL, downloads a JSON array over HTTP and maps each element to a
 * ChApp. The map lives as long as the instance, so keys set for one call stay in place for the
 * next.
 */
package ch.android.asapp.model;

import android.net.Uri;
import android.text.Html;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChAppSearch {
    public static final String PART_MAIN = "main";
    public static final String PART_SEARCH = "search";
    public static final String FILTER_NORMAL = "norm";
    public static final String FILTER_SPONSORED = "sponsored";
    public static final String FILTER_NEW = "new";
    public static final String FILTER_RANDOM = "random";
    public static final String FILTER_ALL = "all";
    public static final String TAG = "ChAppSearch";
    public static final String CHAPPS_NORMAL_SEARCH_URL = "http://www.appserver.example/asapp/appDb-1.2.1/index.php?part=search&whichQuery=norm&";
    public static final String CHAPPS_SPONSORED_SEARCH_URL ="http://www.appserver.example/asapp/appDb-1.2.1/index.php?part=search&whichQuery=sponsored&";
    public static final String CHAPPS_FETCH_URL = "http://www.appserver.example/asapp/appDb-1.2.1/index.php?";
    /**
     * Values are URL-encoded only when getFetchUrl builds the URL, and a second put with the same
     * key replaces the first. Because this is a HashMap, the order of parameters in the URL is not
     * fixed.
     */
    private Map<String, String> mQuery;
    private SearchType mSearchType;
    private Integer countPerPage = 10;
    /**
     * One-based page number, used with countPerPage to work out the "from" offset.
     */
    private Integer page = 1;

    /**
     * ALL and the default branch do the same setup. CUSTOM_SEARCH sets only part=search and leaves
     * whichQuery unset until getSearchResult runs.
     */
    public ChAppSearch(SearchType filter) {
        mSearchType = filter;
        mQuery = new HashMap<String, String>();

        switch (mSearchType) {
            case RANDOM:
                setSearchRandom();
                break;
            case SPONSORED:
                setSearchSponsored();
                break;
            case NEW:
                setSearchNew();
                break;
            case CUSTOM_SEARCH:
                setSearchCustom();
                break;
            case ALL:
            default:
                setSearchAll();
        }
    }

    public ArrayList<ChApp> getSearchResult() throws IOException, JSONException {
        String url = "";
        ArrayList<ChApp> chApps = new ArrayList<ChApp>();

        // The offset is derived from the page. With 10 per page, page 1 gives from=0 and page 3
        // gives from=20. "to" receives the page size, not an end index. A null page or
        // countPerPage throws NullPointerException when it is unboxed.
        setFrom(countPerPage* page - countPerPage);
        setTo(countPerPage);

        // The base URL for a custom search already contains part=search&whichQuery=norm, and the
        // map entries for those keys are appended after them.
        if(mSearchType == SearchType.CUSTOM_SEARCH) {
            setFilter(FILTER_NORMAL);
            url = getFetchUrl(CHAPPS_NORMAL_SEARCH_URL);
        } else {
            url = getFetchUrl(CHAPPS_FETCH_URL);
        }

        chApps = getResultsFromUrl(url);
        Log.d(TAG, "chappLen: " + chApps.size());
        Log.d(TAG, " ended search");

        return chApps;
    }

    /**
     * Any element that lacks one of the read keys, or has a non-numeric rating, throws
     * JSONException, and the listings parsed so far are discarded.
     */
    private ArrayList<ChApp> getResultsFromUrl(String url) throws IOException, JSONException {
        ArrayList<ChApp> chApps = new ArrayList<ChApp>();
        JSONArray json = readJsonFromUrl(url);
        JSONObject jsonObj;

        Log.d(TAG, "url:  " + url);
        Log.d("jsonparser", "jsonlen: " + json.length());

        // get data
        for(int i=0; i < json.length() ; i++) {
            jsonObj = json.getJSONObject(i);

            // format html code
            String[] keys = {"name", "category", "description"};
            for(String k : keys) {
                // Html.fromHtml removes markup and decodes entities. The plain text is written
                // back into the JSON object so the getString calls below read the converted value.
                String parsedString = Html.fromHtml(jsonObj.getString(k)).toString();
                jsonObj.put(k, parsedString);
            }

            // set data to chapp object
            Log.d("jsonparser", jsonObj.getString("rating_avg"));
            chApps.add(new ChApp()
                            .setName(jsonObj.getString("name"))
                            .setDescription(jsonObj.getString("description"))
                            .setImageUrl(jsonObj.getString("icon"))
                            .setRatingAvg(jsonObj.getDouble("rating_avg"))
                            .setRating(jsonObj.getDouble("rating_count"))
                            .setCategory(jsonObj.getString("category"))
                            .setDownloads(jsonObj.getString("downloads").replace("?", "-"))
                            .setMarketlink(jsonObj.getString("marketlink"))
            );
        }

        Log.d(TAG, "chapplen: " + chApps.size());
        Log.d(TAG, " ended search");

        return chApps;
    }
    /**
     * Only values are encoded, not keys, and each pair is followed by "&", so the URL ends with a
     * trailing "&". For example, with part=main and whichQuery=all, the base "index.php?" becomes
     * "index.php?part=main&whichQuery=all&", with the pairs in either order.
     */
    public String getFetchUrl(String baseUrl) {
        String url = baseUrl;
        Map.Entry<String, String> pair;

        Iterator<Map.Entry<String, String>> it = mQuery.entrySet().iterator();
        while(it.hasNext()) {
            pair = it.next();

            url+= pair.getKey() + "=" + Uri.encode(pair.getValue());
            url+= "&";
        }
        Log.d(TAG, " search URL: " + url);
        return url;
    }

    /**
     * GETTER SETTER
     */

    public Integer getCountPerPage() {
        return countPerPage;
    }

    public ChAppSearch setCountPerPage(Integer countPerPage) {
        this.countPerPage = countPerPage;
        return this;
    }

    public Integer getPage() {
        return page;
    }

    public ChAppSearch setPage(Integer page) {
        this.page = page;
        return this;
    }

    public ChAppSearch setSearchRandom() {
        return setFilter(FILTER_RANDOM).setPart(PART_MAIN);
    }
    public ChAppSearch setSearchSponsored() {
        return setFilter(FILTER_SPONSORED).setPart(PART_MAIN);
    }
    public ChAppSearch setSearchNew() {
        return setFilter(FILTER_NEW).setPart(PART_MAIN);
    }
    public ChAppSearch setSearchAll() {
        return setFilter(FILTER_ALL).setPart(PART_MAIN);
    }
    public ChAppSearch setSearchCustom() {
        // Sets no whichQuery; getSearchResult supplies it for this search type.
        return setPart(PART_SEARCH);
    }
    public ChAppSearch setPart(String part) {
        mQuery.put("part", part);
        return this;
    }

    public ChAppSearch setFilter(String whichQuery) {
        mQuery.put("whichQuery", whichQuery);
        return this;
    }

    public ChAppSearch setCategory(String category) {
        mQuery.put("cat", category);
        return this;
    }

    public ChAppSearch setCount(Integer count) {
        mQuery.put("count", String.valueOf(count));
        return this;
    }

    public ChAppSearch setFrom(Integer from) {
        mQuery.put("from", String.valueOf(from));
        return this;
    }

    public ChAppSearch setQueryString(String queryString) {
        mQuery.put("string", queryString);
        return this;
    }

    /**
     * Called by getSearchResult with the page size, which overwrites any value set here earlier.
     */
    public ChAppSearch setTo(Integer to) {
        mQuery.put("to", String.valueOf(to));
        return this;
    }

    private String readAll(Reader rd) throws IOException {
        StringBuilder sb = new StringBuilder();
        int cp;
        // Reads one char at a time; the BufferedReader passed in by readJsonFromUrl keeps this
        // from becoming one stream read per character.
        while ((cp = rd.read()) != -1) {
            sb.append((char) cp);
        }
        return sb.toString();
    }

    /**
     * The response body must be a top-level JSON array, or the JSONArray constructor throws
     * JSONException.
     */
    private JSONArray readJsonFromUrl(String url) throws IOException, JSONException {
        InputStream is = new URL(url).openStream();
        try {
            BufferedReader rd = new BufferedReader(new InputStreamReader(is, Charset.forName("UTF-8")));
            String jsonText = readAll(rd);
            return new JSONArray(jsonText);
        } finally {
            // Runs even if reading or parsing fails. Closing the underlying stream also ends the
            // use of the reader built on top of it.
            is.close();
        }
    }


    /**
     * SEARCH TYPE ENUM
     */
    public enum SearchType {
        RANDOM,
        SPONSORED,
        NEW,
        ALL,
        CUSTOM_SEARCH,
    }

}
