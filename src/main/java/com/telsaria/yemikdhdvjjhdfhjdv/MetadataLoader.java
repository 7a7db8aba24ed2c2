/*
 * Fetches a streaming server's status page in the background and hands the outcome to a listener
 * on the main thread. doInBackground returns either a parsed ShoutcastInfo or an Integer status
 * code, and onPostExecute splits on that type to call onResult or onStatus. The address is kept in
 * a field so the failure callback can name the stream.
 */
package com.telsaria.yemikdhdvjjhdfhjdv;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status page, /7.html at the stream's address.
 */
public class MetadataLoader extends TrackInfoTask {
    public interface ResultListener {
        void onResult(ShoutcastInfo result);

        /**
         * The status page could not be read: -1 when the server did not answer, -3 when its
         * answer was not a status page. The address is the stream's.
         */
        void onStatus(String address, int status);
    }

    static final int STATUS_NO_ANSWER = -1;
    static final int STATUS_NOT_A_STATUS_PAGE = -3;

    private final ResultListener listener;
    private String address;

    public MetadataLoader(ResultListener listener) {
        this.listener = listener;
    }

    /**
     * The stream's status, or the status code of the failure.
     */
    @Override
    protected Object doInBackground(Object... addresses) {
        // The first argument must be the stream address as a String. It is saved here for
        // onPostExecute, which runs later on the main thread.
        address = (String) addresses[0];
        try {
            // Resolving the absolute path "/7.html" against the address keeps its scheme, host and
            // port but replaces its whole path and query.
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(address), "/7.html").openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // Shoutcast servers answer the status page to browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                // A non-200 answer is reported the same way as a page that does not parse.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    return STATUS_NOT_A_STATUS_PAGE;
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream page = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // Reading stops once 64 KiB have been collected. The size is checked before each
                // write, so the page can end up to one buffer, 4 KiB less a byte, past that limit.
                for (int n; (n = in.read(buffer)) != -1 && page.size() < 65536; )
                    page.write(buffer, 0, n);
                in.close();
                ShoutcastInfo info = ShoutcastInfo.parse(page.toString("UTF-8"));
                // A null from parse also maps to -3.
                return info != null ? info : STATUS_NOT_A_STATUS_PAGE;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // Bad addresses, connection failures, timeouts and read errors all end here and give
            // -1.
            return STATUS_NO_ANSWER;
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        if (result instanceof ShoutcastInfo)
            listener.onResult((ShoutcastInfo) result);
        else
            listener.onStatus(address, (Integer) result);
    }
}
