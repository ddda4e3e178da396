/*
 * Makes one HTTP call as an AsyncTask. Build it with createFromBaseUrl, then call execute.
 * doInBackground encodes the params, opens the connection with a 15 s connect and 30 s read
 * timeout, writes the body for POST and reads the whole reply. Any exception turns the result into
 * null. onPostExecute passes the result to the callback. For methods other than GET or POST, the
 * params are encoded but never sent.
 */
package com.lanreto.taxishare.Activities.Services;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * One HTTP call to the back end. POST sends the params form-encoded in the body, GET appends them
 * as the query. The reply body reaches the callback on the UI thread, or null when the call failed.
 */
public class ApiManager extends AsyncTask<Void, Void, String> {
    private static final String TAG = "ApiManager";
    /**
     * createFromBaseUrl reads this when each call is built, so changing it affects only calls
     * created afterwards.
     */
    public static String BASE_URL = "http://127.0.0.1:8080/";

    String url;
    Map<String, String> params;
    String method;
    Callback callback;

    ApiManager(String url, Map<String, String> params, String method, Callback callback) {
        this.url = url;
        this.params = params;
        this.method = method;
        this.callback = callback;
    }

    /**
     * The call NAME goes to BASE_URL + NAME.
     */
    public static ApiManager createFromBaseUrl(String name, Map<String, String> params, String method, Callback callback) {
        return new ApiManager(BASE_URL + name, params, method, callback);
    }

    @Override
    protected String doInBackground(Void... voids) {
        HttpURLConnection conn = null;
        try {
            String query = encode(params);
            String address = url;
            // A GET with no params gets no trailing "?".
            if (method.equals("GET") && query.length() > 0)
                address += "?" + query;
            conn = (HttpURLConnection) new URL(address).openConnection();
            // Timeouts are in milliseconds. A call that exceeds either one throws and yields null.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setRequestMethod(method);
            if (method.equals("POST")) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                OutputStream os = conn.getOutputStream();
                os.write(query.getBytes("UTF-8"));
                os.close();
            }
            // For an HTTP status of 400 or above, HttpURLConnection.getInputStream throws. The
            // error body is never read, and the callback gets null.
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            StringBuilder body = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines are joined with '\n' and no newline is added at the end, so a reply of
                // "a\r\nb\n" comes back as "a\nb".
                if (body.length() > 0) body.append('\n');
                body.append(line);
            }
            reader.close();
            return body.toString();
        } catch (Exception e) {
            Log.e(TAG, url + ": " + Log.getStackTraceString(e));
            return null;
        } finally {
            // The finally block disconnects after both a returned body and a caught exception.
            if (conn != null) conn.disconnect();
        }
    }

    @Override
    protected void onPostExecute(String reply) {
        // A null callback is allowed, so the call's reply is ignored.
        if (callback != null) callback.done(reply);
    }

    /**
     * key=value pairs joined by &amp;, both URL-encoded as UTF-8. A null value is sent empty.
     */
    static String encode(Map<String, String> params) throws Exception {
        // With null params, POST sends an empty body and GET sends no query.
        if (params == null) return "";
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (sb.length() > 0) sb.append('&');
            // URLEncoder turns a space into "+", so {MobileNo: "0 1", Id: null} gives
            // "MobileNo=0+1&Id=". The pair order follows the map's iteration order.
            String value = e.getValue() == null ? "" : e.getValue();
            sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
        }
        return sb.toString();
    }
}
