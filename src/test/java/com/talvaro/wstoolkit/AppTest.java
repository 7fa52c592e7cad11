/*
 * Base class for the Robolectric tests. Before each test it starts a local HTTP server on a free
 * port and builds MainActivity through its full lifecycle. It exposes the activity, a shadow of
 * the static MainActivity.webView and the static jsMethod. The server records every request body
 * in posted and answers from served by path: 404 when the path is absent, and after a 500 ms delay
 * for paths starting with /slow. stop shuts the server down after each test. recordWx wraps
 * U.wxApi in a recording proxy, and idle runs the work posted to the main looper.
 */
package com.talvaro.wstoolkit;

import android.app.Application;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.talvaro.wstoolkit.js.JSMethod;
import com.talvaro.wstoolkit.toolkit.U;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static org.robolectric.Shadows.shadowOf;

/** Shared setup: the real MainActivity, started as the launcher starts it, and a local HTTP server. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected Application app;
    protected ShadowWebView web;
    protected JSMethod js;
    /** Calls and requests WeChat got through U.wxApi once recordWx() ran. */
    protected final List<String> wxCalls = new ArrayList<>();
    protected final List<BaseReq> wxSent = new ArrayList<>();
    /** Paths the local server answers, with their bodies; every request body lands in posted. */
    protected final Map<String, byte[]> served = new ConcurrentHashMap<>();
    protected final List<String> posted = new ArrayList<>();
    protected HttpServer server;
    /** A 1x1 PNG image, base64. */
    protected static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAQAAAC1HAwCAAAAC0lEQVR42mNkYAAAAAYAAjCB0C8AAAAASUVORK5CYII=";

    @Before
    public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system choose a free port, which local reads back.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", ex -> {
            posted.add(new String(ex.getRequestBody().readAllBytes(), "utf-8"));
            // The delay on /slow paths lets a test see a download still in progress.
            if (ex.getRequestURI().getPath().startsWith("/slow")) try { Thread.sleep(500); } catch (InterruptedException ignored) { }
            byte[] body = served.get(ex.getRequestURI().getPath());
            // A length of -1 tells HttpServer there is no body (0 would mean chunked), so an
            // unknown path gets a bare 404.
            ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) try (OutputStream out = ex.getResponseBody()) { out.write(body); }
            ex.close();
        });
        server.start();
        // A null intent starts the activity as the launcher would.
        launch(null);
    }

    @After
    public void stop() {
        // stop(0) closes the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    protected String local(String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    protected void launch(android.content.Intent intent) {
        // setup runs create, start, post-create, resume and visible, so the activity is fully
        // shown.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        // webView and jsMethod are static fields of MainActivity, so they are read after setup and
        // again on each relaunch.
        web = shadowOf(MainActivity.webView);
        js = MainActivity.jsMethod;
    }

    protected void recordWx() {
        // Captures the current U.wxApi, so this must be called after launch has set it.
        IWXAPI real = U.wxApi;
        // A dynamic proxy over IWXAPI logs every call by name, keeps each request given to
        // sendReq, and still hands the call to the real API.
        U.wxApi = (IWXAPI) Proxy.newProxyInstance(IWXAPI.class.getClassLoader(), new Class[]{IWXAPI.class}, (p, m, a) -> {
            wxCalls.add(m.getName());
            if (m.getName().equals("sendReq")) wxSent.add((BaseReq) a[0]);
            return m.invoke(real, a);
        });
    }

    protected String lastUrl() {
        return web.getLastLoadedUrl();
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
