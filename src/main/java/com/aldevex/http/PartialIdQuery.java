/*
 * Builds one request URL from a PartialIdList, fetches the listing server's JSON array and wraps
 * each object in a HomeAnnotation. The optional SearchListener is checked twice, before the
 * request and after the body is read, and a cancellation at either point returns null.
 */
package com.aldevex.http;

import com.aldevex.search.HomeAnnotation;
import com.aldevex.search.IHomeAnnotation;
import com.aldevex.util.PartialIdList;
import com.aldevex.util.SearchListener;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/**
 * Asks the listing server for the listings of some partial ids, in one request:
 * GET {server}/listings?ids=1,2,3 answers a JSON array of listings, without the unknown ids.
 */
public class PartialIdQuery {

  private final String serverUrl;
  private SearchListener searchListener;

  public PartialIdQuery(String serverUrl) {
    this.serverUrl = serverUrl;
  }

  public void setSearchListener(SearchListener searchListener) {
    this.searchListener = searchListener;
  }

  /**
   * @return the listings, or null once the search is cancelled
   * @throws IOException when the request fails
   */
  public List<IHomeAnnotation> query(PartialIdList partialIds) throws IOException, JSONException {
    StringBuilder url = new StringBuilder(serverUrl).append("/listings?ids=");
    // A comma goes before every id except the first; ids 1, 2, 3 give "/listings?ids=1,2,3", and
    // an empty list gives "?ids=".
    for (int index = 0; index < partialIds.size(); index++) {
      url.append(index == 0 ? "" : ",").append(partialIds.get(index));
    }
    if (isCancelled()) {
      return null;
    }

    HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection();
    // Ten seconds each for connecting and for reading; a timeout surfaces as an IOException.
    connection.setConnectTimeout(10000);
    connection.setReadTimeout(10000);
    String body;
    try {
      // Any answer other than 200 becomes an IOException naming the code and the URL; the finally
      // block disconnects on both paths.
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
        throw new IOException("Listing server answered " + connection.getResponseCode() + " for " + url);
      }
      InputStream in = connection.getInputStream();
      body = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
    }
    finally {
      connection.disconnect();
    }
    if (isCancelled()) {
      return null;
    }

    // A malformed body, or an element that is not an object, throws JSONException.
    JSONArray listings = new JSONArray(body);
    List<IHomeAnnotation> annotations = new ArrayList<IHomeAnnotation>(listings.length());
    for (int index = 0; index < listings.length(); index++) {
      annotations.add(new HomeAnnotation(listings.getJSONObject(index)));
    }
    return annotations;
  }

  private boolean isCancelled() {
    return searchListener != null && searchListener.isCancelled();
  }
}
