package com.brinorio.rhino;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.IOUtils;

/**
 * An HTTP request a script asks for; its reply text goes to the script function named callback.
 */
public class HttpCall implements Flow {
    private String method;
    private String url;
    private String body;
    private String callback;

    public HttpCall(String method, String url, String body, String callback) {
        this.method = method;
        this.url = url;
        this.body = body;
        this.callback = callback;
    }

    /**
     * Sends the request (blocking; call off the main thread) and returns the callback call with
     * the reply text and the status code, or null when there is no callback.
     */
    public FunctionCall execute() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod(method);
            if (body != null) {
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                out.write(body.getBytes("UTF-8"));
                out.close();
            }
            int status = connection.getResponseCode();
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            String reply = in == null ? "" : IOUtils.toString(in, "UTF-8");
            return callback == null ? null : new FunctionCall(callback, reply, status);
        } finally {
            connection.disconnect();
        }
    }
}
