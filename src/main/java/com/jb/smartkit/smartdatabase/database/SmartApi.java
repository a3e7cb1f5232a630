/*
 * Sends one or more models to a server as JSON on a background job and reports through the
 * callback whether the server answered with HTTP 200. The request is forced to POST before the
 * connection is prepared from the config. A single model is written as a JSON object and several
 * as a JSON array. Any exception, or any status other than 200, is reported as false, and the
 * connection is always disconnected.
 */
package com.jb.smartkit.smartdatabase.database;

import java.io.BufferedWriter;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;

import org.json.JSONArray;

public class SmartApi {

    protected static void sendToServer(final SmartApiConfig config, final SmartQuery.CallbackResult onResult, final SmartModel... models){
        // With null or no models the method returns at once, so no job starts and onResult is not
        // called.
        if(models == null || models.length <= 0) return;
        SmartQuery.runInBackground(new SmartQuery.BackgroundJob() {
            @Override
            public boolean backgroundJob() {
                HttpURLConnection conn = null;
                try{
                    config.setMethod(SmartApiConfig.Method.POST);

                    conn = config.prepareConnection();
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(conn.getOutputStream(), "UTF-8"));
                    // The body's shape depends on the count: one model becomes a bare object, two
                    // or more become an array of objects.
                    if(models.length == 1){
                        writer.write(String.valueOf(models[0].toJSON()));
                    }
                    else{
                        JSONArray array = new JSONArray();
                        for(SmartModel model : models)
                            array.put(model.toJSON());
                        writer.write(String.valueOf(array));
                    }

                    writer.flush();
                    // Closing the writer also closes the connection's output stream, so the whole
                    // body is written before connect is called.
                    writer.close();
                    conn.connect();
                    // Only 200 counts as success, so other 2xx codes such as 201 or 204 return
                    // false.
                    return conn.getResponseCode() == HttpURLConnection.HTTP_OK;
                }
                catch(Exception e){e.printStackTrace();}
                finally{
                    if(conn != null)
                        conn.disconnect();
                }
                return false;
            }
        }, onResult);
    }
}
