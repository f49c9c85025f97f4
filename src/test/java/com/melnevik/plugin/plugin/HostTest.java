/*
 * Base for tests that boot MainActivity in Robolectric and talk to its plugins through Cordova's
 * CordovaBridge, as cordova.js does. launch must run first. It grants permissions, sets up the
 * activity, pulls appView and bridge out by reflection, and performs the gap_init handshake. That
 * handshake yields the secret that every later jsExec and jsRetrieveJsMessages call passes. exec,
 * replies and awaitReplies return the encoded messages queued for the page, and idle drains the
 * main looper first so work the plugins posted there has run. The fields hold the current launch's
 * state, and answerDexter uses activity to find and answer permission screens.
 */
package com.melnevik.plugin.plugin;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.karumi.dexter.DexterActivity;
import com.melnevik.xiancha.MainActivity;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaBridge;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.x5engine.X5WebViewEngine;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.robolectric.Shadows.shadowOf;

/** Runs the app on Robolectric and plays the page's part on Cordova's bridge, as cordova.js does. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {
    /**
     * With these four granted, the tests send no answer to start-up; getVersionAsksForPhoneState
     * leaves out READ_PHONE_STATE and has to answer one.
     */
    static final String[] START_PERMISSIONS = {WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE, READ_PHONE_STATE, CAMERA};
    ActivityController<MainActivity> controller;
    MainActivity activity;
    CordovaWebView appView;
    CordovaBridge bridge;
    /**
     * The number the bridge returns for "gap_init:0"; bridge calls made with any other value are
     * refused.
     */
    int secret;

    void launch(String... granted) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(granted);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // field reads only fields declared on the given class, so the declaring class must be
        // named, e.g. CordovaActivity for appView.
        appView = (CordovaWebView) field(CordovaActivity.class, activity, "appView");
        bridge = (CordovaBridge) field(X5WebViewEngine.class, appView.getEngine(), "bridge");
        // The prompt answer is the secret as decimal text.
        secret = Integer.parseInt(bridge.promptOnJsPrompt(appView.getUrl(), "", "gap_init:0"));
    }

    static Object field(Class<?> type, Object object, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(object);
    }

    /** cordova.exec(ok, fail, service, action, [arg]): the messages the page gets back. */
    String exec(String service, String action, String arg) throws Exception {
        // The callback id is the service name plus "1", e.g. "BasePlugin1", which is why replies
        // carry it; arg is wrapped in a JSON array as the argument list. A null direct result
        // becomes "", followed by whatever replies are queued.
        String result = bridge.jsExec(secret, service, action, service + "1", "[" + arg + "]");
        return (result == null ? "" : result) + replies();
    }

    String replies() throws Exception {
        idle();
        String messages = bridge.jsRetrieveJsMessages(secret, false);
        return messages == null ? "" : messages;
    }

    /** Waits, 10 s at most, for the page to be answered from a background thread, running eachTick as it waits. */
    String awaitReplies(Runnable eachTick) throws Exception {
        String messages = "";
        // At most 100 rounds of 100 ms, about 10 s. idleFor advances the looper's clock for posted
        // delays, and sleep gives real background threads time. The loop stops at the first
        // non-empty reply.
        for (int i = 0; i < 100 && messages.isEmpty(); i++) {
            eachTick.run();
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(100);
            messages = replies();
        }
        return messages;
    }

    String lastLoadedUrl() {
        return shadowOf(systemWebView()).getLastLoadedUrl();
    }

    BasePlugin basePlugin() {
        return (BasePlugin) appView.getPluginManager().getPlugin("BasePlugin");
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The web view that TBS falls back to with no X5 core. */
    WebView systemWebView() {
        return (WebView) ((com.tencent.smtt.sdk.WebView) appView.getView()).getView();
    }

    /** A local HTTP server answering "served <path>" under context, 404 elsewhere. */
    static HttpServer serve(int port, String context) throws Exception {
        // Backlog 0 leaves the queue length to the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        // Every path under context gets 200 with body "served <path>", e.g. "/js/app.js" gives
        // "served /js/app.js"; paths outside any context get the JDK server's 404.
        server.createContext(context, exchange -> {
            byte[] body = ("served " + exchange.getRequestURI().getPath()).getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    /** Answers the permission request that Dexter started. */
    void answerDexter(boolean grant) {
        // Consumes the next started activity as the Dexter screen, so it must be called only when
        // that screen is next in the queue.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        DexterActivity dexter = Robolectric.buildActivity(DexterActivity.class, intent).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(dexter).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        // 0 and -1 are PERMISSION_GRANTED and PERMISSION_DENIED.
        java.util.Arrays.fill(results, grant ? 0 : -1);
        if (grant) {
            // Granting on the application as well makes later permission checks see the grant.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        }
        dexter.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        // Runs the callbacks that the result posted before the test reads replies.
        idle();
    }
}
