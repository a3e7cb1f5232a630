/*
 * Tests turning models into JSON and posting them to a local HTTP server that records each
 * request's method and body. A request to the path /fail gets a 500 answer, and the test expects
 * its callback to receive false. Requests to other paths get 200, and their callbacks receive
 * true.
 */
package com.jb.smartkit.smartdatabase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jb.smartkit.smartdatabase.Models.Owner;
import com.jb.smartkit.smartdatabase.Models.Pet;
import com.jb.smartkit.smartdatabase.database.SmartDatabase;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SmartApiTest {
    private HttpServer server;
    private String url;
    /**
     * Each queue holds up to four items, enough for the few requests the test makes; add throws
     * once a queue is full.
     */
    private final BlockingQueue<String> bodies = new ArrayBlockingQueue<String>(4);
    private final BlockingQueue<Boolean> results = new ArrayBlockingQueue<Boolean>(4);

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port, which url reads back after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            bodies.add(exchange.getRequestMethod() + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // A response length of -1 means no response body is sent.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/fail") ? 500 : 200, -1);
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private boolean result() throws InterruptedException {
        // poll waits up to ten seconds and returns null on timeout, which fails when unboxed to
        // boolean.
        return results.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void modelsBecomeJsonAndArePosted() throws Exception {
        SmartDatabase db = SmartDatabase.open(RuntimeEnvironment.getApplication(), "api", null, 1, null, Owner.class, Pet.class);
        Owner ann = new Owner("Ann", 30);
        ann.insert();
        Pet rex = new Pet("Rex", ann);
        rex.insert();
        // toJSON nests the referenced Owner as an object with its own fields, and leaves out the
        // owner key when the reference is null.
        JSONObject json = rex.toJSON();
        assertEquals(1, json.getLong("id"));
        assertEquals("Ann", json.getJSONObject("owner").getString("name"));
        assertFalse(new Pet("Ugo", null).toJSON().has("owner"));

        rex.send(url + "/pets", results::add);
        assertTrue(result());
        // The server must have seen a POST whose body is exactly the JSON text of rex.
        assertEquals("POST " + json, bodies.poll(1, TimeUnit.SECONDS));

        db.sendInBackground(url + "/owners", results::add, ann, new Owner("Bob", 40));
        assertTrue(result());
        // substring(5) drops the "POST " prefix the server added; several models go out as one
        // JSON array in the given order, so Bob is at index 1.
        JSONArray array = new JSONArray(bodies.poll(1, TimeUnit.SECONDS).substring(5));
        assertEquals("Bob", array.getJSONObject(1).getString("name"));

        ann.send(url + "/fail", results::add);
        assertFalse(result());
    }
}
