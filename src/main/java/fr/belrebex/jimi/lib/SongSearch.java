/*
 * Searches a remote song service and turns its JSON reply into result objects. `create()` returns
 * the HTTP implementation. Its `search` builds a GET URL from the key, an optional type, a fresh
 * random id, a hash and the app version code, then opens a connection with a resource-defined
 * timeout. It reads the whole body as UTF-8, parses it as a JSON array and maps each element to a
 * `SearchResult`, so callers see only the abstract type.
 */
package fr.belrebex.jimi.lib;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Locale;

import app.main.CommonUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides searching among available songs.
 */
public abstract class SongSearch {

  /**
   * Creates new song searcher.
   */
  public static SongSearch create() {
    // Each call builds a new searcher, so callers share no instance, and the concrete type stays
    // private to this class.
    return new HttpSongSearch();
  }

  /** The song search result. */
  public static class SearchResult {

    /**
     * Parsed results always fill `title` and `link`, while `attribute` and `pattern` stay null
     * unless the JSON item carries those keys.
     */
    public String title;
    public String link;
    public String attribute;
    public String pattern;

    public SearchResult() {
    }

    /**
     * Leaves `attribute` and `pattern` null.
     */
    public SearchResult(String title, String link) {
      this.title = title;
      this.link = link;
    }
  }

  /**
   * Retrieves the search results.
   */
  public abstract SearchResult[] search(final String key, final String pattern) throws IOException, JSONException;

  private static class HttpSongSearch extends SongSearch {

    private static final byte[] secretKey = new byte[] {  };
    private static final byte[] initVector = new byte[] {  };

    private static final SearchResult[] fallbackResults = new SearchResult[] {
        new SearchResult("The Beatles - Hey Jude", "0"),
        new SearchResult("Elvis Presley - Love Me Tender", "1"),
        new SearchResult("John Lennon - Imagine", "2"),
        new SearchResult("Eagles - Hotel California", "3"),
        new SearchResult("Bob Marley - Redemption Song", "4"),
        new SearchResult("Pink Floyd - Wish You Were Here", "5"),
        new SearchResult("Simon & Garfunkel - The Sound of Silence", "6"),
        new SearchResult("David Bowie - Space Oddity", "7"),
        new SearchResult("Radiohead - Creep", "8"),
        new SearchResult("Red Hot Chili Peppers - Californication", "9"),
        new SearchResult("", "")
        };

    @Override
    public SearchResult[] search(String key, String pattern) throws IOException, JSONException {
      // Build URI
      final String random = CommonUtils.randomId();
      final StringBuilder sb = new StringBuilder();
      // The songSearchUrl setting can point the search at another server, such as a stand-in.
      sb.append(System.getProperty("songSearchUrl", "https://songs.example/jimi/search.php"));
      sb.append("?query=");
      // The key is URL-encoded for the query string, but the raw key is what goes into the hash
      // below.
      sb.append(URLEncoder.encode(key, "UTF-8"));
      // A null pattern drops the `type` parameter entirely rather than sending an empty one.
      if (pattern != null) {
        sb.append("&type=");
        sb.append(URLEncoder.encode(pattern, "UTF-8"));
      }
      sb.append("&random=").append(random);
      // The hash input joins the unencoded key, the same random id sent in `random`, and the
      // `xorString` result of the two byte arrays, so each request's hash changes with its random
      // id.
      sb.append("&hash=")
        .append(CommonUtils.hashHex(key + random + CommonUtils.xorString(new String(secretKey), new String(initVector))));
      sb.append("&version=").append(BaseApplication.getVersionCode());
      // Connect
      final URLConnection connection = new URL(sb.toString()).openConnection();
      // One value serves as both connect and read timeout (milliseconds for `URLConnection`), so a
      // slow request can take up to about twice this long.
      final int timeout = BaseApplication.getContext().getResources().getInteger(ActivitiesID.REQUEST_TIMEOUT);
      connection.setConnectTimeout(timeout);
      connection.setReadTimeout(timeout);
      connection.setRequestProperty("Accept-Language", Locale.getDefault().getLanguage());
      connection.connect();
      // Read and parse results
      final String response;
      // Try-with-resources closes the stream even when `readText` throws.
      try (InputStream in = connection.getInputStream()) {
        response = CommonUtils.readText(in, "UTF-8");
      }
      // A body that is not a JSON array makes this throw `JSONException` out of `search`, and an
      // item lacking `title` or `link` does the same at `getString`. An empty array yields an
      // empty result array.
      final JSONArray items = new JSONArray(response);
      final SearchResult[] results = new SearchResult[items.length()];
      for (int idx = 0; idx < items.length(); ++idx) {
        JSONObject item = items.getJSONObject(idx);
        SearchResult result = new SearchResult();
        result.title = item.getString("title");
        result.link = item.getString("link");
        if (item.has("attribute")) {
          result.attribute = item.getString("attribute");
        }
        if (item.has("pattern")) {
          result.pattern = item.getString("pattern");
        }
        results[idx] = result;
      }
      return results;
    }
  }
}
