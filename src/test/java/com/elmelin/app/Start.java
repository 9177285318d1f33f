/*
 * Starts the app here: the real MainActivity under Robolectric, on a phone (or a TV with -Dtv=true),
 * and hands it the calls in -Dcalls, separated by ';'. A page call is a TvPlayer method with
 * key=value options; home, close-pip, rotate, key, pause-app, resume-app, destroy, next and
 * previous play the device's part, and "wait ms=N" lets the player run. Prints each call's answer
 * and every event the page receives. Not a test: run it with mvn -q test -Dtest=Start -Dcalls=...
 */
package com.elmelin.app;

import android.content.res.Configuration;
import android.view.KeyEvent;

import androidx.lifecycle.Lifecycle;
import androidx.media3.session.MediaController;

import com.getcapacitor.JSObject;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        Device d = new Device(Boolean.getBoolean("tv"));
        MediaController remote = null;
        int shown = 0;
        for (String line : System.getProperty("calls", "").split(";")) {
            String[] words = line.trim().split("\\s+");
            if (words[0].isEmpty()) continue;
            JSObject options = new JSObject();
            for (int i = 1; i < words.length; i++) {
                String[] kv = words[i].split("=", 2);
                String v = kv.length > 1 ? kv[1] : "";
                options.put(kv[0], v.matches("-?[0-9.]+") ? (Object) Double.valueOf(v)
                        : v.equals("true") || v.equals("false") ? (Object) Boolean.valueOf(v) : v);
            }
            System.out.println("> " + line.trim());
            Lifecycle.State state = d.activity.getLifecycle().getCurrentState();
            switch (words[0]) {
                case "home": d.home(); break;
                case "close-pip": d.closePip(); break;
                case "rotate": d.rotate(d.activity.getResources().getConfiguration().orientation
                        == Configuration.ORIENTATION_LANDSCAPE
                        ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE); break;
                case "key": d.key(KeyEvent.KEYCODE_DPAD_CENTER); break;
                case "pause-app": d.controller.pause().stop(); break;
                case "resume-app":
                    if (state == Lifecycle.State.CREATED) d.controller.restart();
                    d.controller.resume();
                    break;
                case "destroy":
                    if (state == Lifecycle.State.RESUMED) d.controller.pause();
                    if (state != Lifecycle.State.CREATED) d.controller.stop();
                    d.controller.destroy();
                    break;
                case "next": case "previous":
                    if (remote == null) remote = d.mediaController();
                    if (words[0].equals("next")) remote.seekToNext(); else remote.seekToPrevious();
                    break;
                case "wait": break;
                default:
                    JSONObject answer = d.call(words[0], options);
                    System.out.println(answer.getBoolean("success")
                            ? "resolved " + answer.opt("data")
                            : "rejected " + answer.getJSONObject("error").getString("message"));
            }
            d.settle(words[0].equals("wait") ? options.optLong("ms", 1000) : 300);
            while (shown < d.events.size()) {
                JSONObject e = d.events.get(shown++);
                System.out.println("event " + e.getString("event") + " " + e.getJSONObject("data"));
            }
        }
    }
}
