/*
 * The host's part around the real MainActivity under Robolectric: the device (features, WebView
 * package, lifecycle, picture-in-picture, rotation, keys, the media session's binding) and the
 * page, whose calls go in through Capacitor's "androidBridge" interface and whose answers and
 * events come back as the scripts that the bridge evaluates in the WebView.
 */
package com.elmelin.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;

import androidx.media3.session.MediaController;
import androidx.media3.session.MediaSessionService;
import androidx.media3.session.SessionToken;

import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

class Device {
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final WebView web;
    /** Every event the plugin sent to the page, as {"event": name, "data": {...}}. */
    final List<JSONObject> events = new ArrayList<>();
    private final Map<String, String> listeners = new HashMap<>();
    private final Map<String, JSONObject> answers = new HashMap<>();
    private String lastScript;
    private int ids;
    /** The running PlaybackService; reset destroys it. */
    static ServiceController<PlaybackService> service;
    private static HttpServer server;
    /** The headers of each request that the server received. */
    static final List<Headers> requests = new CopyOnWriteArrayList<>();

    /** A phone with a touchscreen and picture-in-picture, or a leanback TV without either. */
    Device(boolean tv) {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, !tv);
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_LEANBACK, tv);
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, !tv);
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.android.webview";
        webView.versionName = "130.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        web = activity.getBridge().getWebView();
        settle(0);
        startService();
        for (String event : new String[] {"state", "error", "pip", "remote"}) {
            listeners.put(send("addListener", new JSObject().put("eventName", event)), event);
        }
        settle(0);
    }

    /** Calls a TvPlayer method as the page does and returns the bridge's answer. */
    JSONObject call(String method, JSObject options) {
        String id = send(method, options);
        for (int i = 0; i < 2000 && !answers.containsKey(id); i++) step();
        if (!answers.containsKey(id)) throw new AssertionError(method + " got no answer");
        return answers.remove(id);
    }

    private String send(String method, JSObject options) {
        String id = "page-" + ++ids;
        MessageHandler bridge = (MessageHandler) shadowOf(web).getJavascriptInterface("androidBridge");
        bridge.postMessage(new JSObject().put("callbackId", id).put("pluginId", "TvPlayer")
                .put("methodName", method).put("options", options).toString());
        return id;
    }

    /** Lets the player, its threads and the main looper run for the given real milliseconds. */
    void settle(long ms) {
        long end = System.currentTimeMillis() + ms;
        do step(); while (System.currentTimeMillis() < end);
    }

    private void step() {
        ShadowSystemClock.advanceBy(Duration.ofMillis(20));
        try { Thread.sleep(5); } catch (InterruptedException e) { throw new RuntimeException(e); }
        var looper = shadowOf(Looper.getMainLooper());
        while (!looper.isIdle()) {
            looper.runOneTask();
            String script = shadowOf(web).getLastEvaluatedJavascript();
            if (script != lastScript && script.startsWith("window.Capacitor.fromNative(")) {
                read(lastScript = script);
            }
        }
    }

    private void read(String script) {
        try {
            JSONObject msg = new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
            String event = listeners.get(msg.getString("callbackId"));
            if (event == null) answers.put(msg.getString("callbackId"), msg);
            else events.add(new JSONObject().put("event", event).put("data", msg.getJSONObject("data")));
        } catch (org.json.JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /** Waits for the page's next event of that name and returns its data. */
    JSONObject await(String event) {
        for (int i = 0, seen = 0; i < 2000; i++, step()) {
            for (; seen < events.size(); seen++) {
                JSONObject e = events.get(seen);
                if (e.optString("event").equals(event)) {
                    events.subList(0, seen + 1).clear();
                    return e.optJSONObject("data");
                }
            }
        }
        throw new AssertionError("no " + event + " event");
    }

    /** Serves a silent WAV of 10 s at any path ending in .wav, and 404 elsewhere, on this machine. */
    static String serve(String path) throws IOException {
        if (server == null) {
            int rate = 8000, size = rate * 2 * 10;
            ByteBuffer wav = ByteBuffer.allocate(44 + size).order(ByteOrder.LITTLE_ENDIAN);
            wav.put("RIFF".getBytes()).putInt(36 + size).put("WAVEfmt ".getBytes()).putInt(16)
                    .putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2)
                    .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(size);
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", ex -> {
                requests.add(ex.getRequestHeaders());
                boolean found = ex.getRequestURI().getPath().endsWith(".wav");
                ex.sendResponseHeaders(found ? 200 : 404, found ? wav.capacity() : -1);
                if (found) ex.getResponseBody().write(wav.array());
                ex.close();
            });
            server.start();
        }
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** The user leaves with Home: picture-in-picture, if the app entered it, or the background. */
    void home() {
        controller.userLeaving();
        if (activity.isInPictureInPictureMode()) {
            controller.pause();
            activity.onPictureInPictureModeChanged(true, activity.getResources().getConfiguration());
        } else {
            controller.pause().stop();
        }
        settle(0);
    }

    /** The user closes the picture-in-picture window. */
    void closePip() {
        ReflectionHelpers.setField(shadowOf(activity), "isInPictureInPictureMode", false);
        activity.onPictureInPictureModeChanged(false, activity.getResources().getConfiguration());
        controller.stop();
        settle(0);
    }

    void rotate(int orientation) {
        Configuration c = new Configuration(activity.getResources().getConfiguration());
        c.orientation = orientation;
        controller.configurationChange(c);
    }

    void key(int code) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
    }

    /** Starts PlaybackService and lets binding to it reach this instance, as the system would. */
    private void startService() {
        service = Robolectric.buildService(PlaybackService.class).create();
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(activity, PlaybackService.class),
                service.get().onBind(new Intent(MediaSessionService.SERVICE_INTERFACE)));
    }

    /** A media controller connected to PlaybackService's session, as a remote or the notification. */
    MediaController mediaController() {
        ListenableFuture<MediaController> f = new MediaController.Builder(activity,
                new SessionToken(activity, new ComponentName(activity, PlaybackService.class))).buildAsync();
        for (int i = 0; i < 500 && !f.isDone(); i++) step();
        return Futures.getUnchecked(f);
    }

    /** Ends the service and releases the shared player, so that the next test starts without them. */
    static void reset() {
        if (service != null) service.destroy();
        service = null;
        if (TvPlayerPlugin.sharedPlayer() != null) TvPlayerPlugin.sharedPlayer().release();
        ReflectionHelpers.setStaticField(TvPlayerPlugin.class, "PLAYER", null);
        ReflectionHelpers.setStaticField(TvPlayerPlugin.class, "INSTANCE", null);
    }
}
