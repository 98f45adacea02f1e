/*
 * Sends a JSON object as the body of an HTTP POST and parses the reply body as a JSON object. The
 * Basic authorization value is built once in the constructor from the user name and password, and
 * every request carries it. Each call opens and closes its own connection, so an instance holds
 * only the address and that header and can serve any number of calls. It also gives the device's
 * first IPv4 address through Utils.
 */
package com.google.android.exoplayer.io;

import android.content.Context;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

import sk.quavebex.winiptv.data.Utils;

/**
 * The app's JSON client of the IPTV middleware server: each request is a JSON object POSTed to
 * http://apiIp with HTTP basic authentication.
 */
public class RequestHandler {

    private final String apiIp;
    private final String authorization;

    public RequestHandler(String apiIp, String username, String password, Context context) {
        this.apiIp = apiIp;
        String credentials = username + ":" + password;
        // The credentials "user:pass" are encoded as UTF-8, then as Base64 without line breaks,
        // because a newline inside a header value would break the header; for example "a:b" gives
        // "Basic YTpi".
        this.authorization = "Basic " + Base64.encodeToString(credentials.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /**
     * Returns the server's answer, or null when the server refuses the request (any status but
     * 200). Throws IOException when the server cannot be reached.
     */
    public JSONObject handleRequest(JSONObject request) throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://" + apiIp).openConnection();
        try {
            // Both values are milliseconds: 10 s to connect and 30 s for each read; a timeout
            // surfaces as an IOException.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Authorization", authorization);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // Closing the stream finishes the body before getResponseCode sends the request and
            // waits for the answer.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(request.toString().getBytes(StandardCharsets.UTF_8));
            }
            // Any other status, including other 2xx codes, gives null, so every caller must check
            // the result for null.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                // Copies the body in 8 KB chunks until read returns -1 at the end of the stream.
                for (int n; (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
            }
            // The whole body is decoded at once, so a multibyte character split across two chunks
            // still decodes correctly; text that is not a JSON object throws JSONException.
            return new JSONObject(body.toString("UTF-8"));
        } finally {
            // Runs on every exit, including the null return and any exception.
            connection.disconnect();
        }
    }

    public String getLocalIpAddress() {
        return Utils.getIPAddress(true);
    }
}
