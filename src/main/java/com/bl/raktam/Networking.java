/*
 * Sends a form-encoded POST to the server address and returns the whole response body as UTF-8
 * text. The constructor reads that address from resources once. Post builds the body from the map,
 * writes it, reads the reply in 4096-byte chunks, and always disconnects, even when a step throws.
 */
package com.bl.raktam;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Posts form fields to the donor server, whose address is the string resource server_url, and
 * returns the response body. Any failure is thrown to the caller.
 */
public class Networking {

    private final String url;

    public Networking(Context context) {
        url = context.getString(R.string.server_url);
    }

    public String Post(HashMap<String, String> fields) throws Exception {
        StringBuilder body = new StringBuilder();
        // Pairs are joined by '&' in the map's iteration order, which a HashMap does not fix. Key
        // and value are each URL-encoded, so a space becomes '+' and '&' becomes %26 and cannot
        // split a pair.
        for (Map.Entry<String, String> e : fields.entrySet()) {
            if (body.length() > 0)
                body.append('&');
            body.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(e.getValue(), "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes("UTF-8"));
            }
            // getInputStream throws an IOException when the status is an error such as 400, so the
            // caller gets an exception instead of the error body.
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream response = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; )
                    response.write(buffer, 0, n);
                return response.toString("UTF-8");
            }
        } finally {
            connection.disconnect();
        }
    }
}
