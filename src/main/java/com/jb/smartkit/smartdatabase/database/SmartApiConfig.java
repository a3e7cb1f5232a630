package com.jb.smartkit.smartdatabase.database;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Where and how SmartApi sends models: the url and the HTTP method.
 */
public class SmartApiConfig {

    public enum Method { POST }

    private String url;
    private Method method;

    public SmartApiConfig(String url) {
        this.url = url;
    }

    public void setMethod(Method method) {
        this.method = method;
    }

    /**
     * Opens a connection to the url that takes a JSON body.
     */
    protected HttpURLConnection prepareConnection() throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // setMethod must run first: method starts null, and calling name() on null throws.
        conn.setRequestMethod(method.name());
        // Lets the caller write the JSON body to the connection's output stream.
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        return conn;
    }
}
