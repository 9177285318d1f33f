/*
 * Drives TvPlayerPlugin through Device as the page would. Each test builds a phone or TV Device,
 * calls plugin methods through the bridge, and checks the answers, the page's events, the shared
 * ExoPlayer, the PlayerView beside the WebView, the window's bars and the activity lifecycle.
 * Streams come from Device.serve's local server, which sends a 10 s silent WAV for .wav paths and
 * 404 otherwise. awaitRequest reads the headers that server recorded. The @After reset destroys
 * the service and drops the plugin's static player so each test starts fresh.
 */
package com.elmelin.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.view.KeyEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;

import androidx.media3.common.MimeTypes;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import com.getcapacitor.JSObject;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TvPlayerTest {

    @After
    public void reset() { Device.reset(); }

    /**
     * Pairs alternate arguments as key and value, e.g. args("url", "x", "vod", true) gives
     * {"url":"x","vod":true}. An odd count throws on the missing value, and a non-String key
     * throws ClassCastException.
     */
    private static JSObject args(Object... kv) {
        JSObject o = new JSObject();
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return o;
    }

    /**
     * Takes the PlayerView as the first child of the WebView's parent, so it depends on that
     * layout order.
     */
    private static PlayerView playerView(Device d) {
        return (PlayerView) ((ViewGroup) d.web.getParent()).getChildAt(0);
    }

    /** Waits until the server has received a request with that header value. */
    private static void awaitRequest(Device d, String header, String value) {
        // Up to 100 rounds of 50 ms, about 5 s of real time. A missing header gives null and never
        // matches. Any earlier request in the same test also counts.
        for (int i = 0; i < 100; i++, d.settle(50)) {
            for (var h : Device.requests) if (value.equals(h.getFirst(header))) return;
        }
        fail("no request with " + header + ": " + value + " in " + Device.requests);
    }

    /**
     * Uses the whole answer as the failure message, so a rejection shows its error.
     */
    private static void assertResolved(JSONObject answer) throws Exception {
        assertTrue(answer.toString(), answer.getBoolean("success"));
    }

    private static String rejection(JSONObject answer) throws Exception {
        assertFalse(answer.getBoolean("success"));
        return answer.getJSONObject("error").getString("message");
    }

    @Test
    public void startLoadsThePluginAndSetsBarsAndFocus() throws Exception {
        Device d = new Device(false);
        assertNotNull(d.activity.getBridge().getPlugin("TvPlayer"));
        // On the phone, isTv answers false and the WebView's user agent carries no TV tag.
        assertFalse(d.call("isTv", args()).getJSONObject("data").getBoolean("tv"));
        assertFalse(d.web.getSettings().getUserAgentString().contains("CMTV-TV"));
        assertEquals(View.GONE, playerView(d).getVisibility());
        assertSame(TvPlayerPlugin.sharedPlayer(), playerView(d).getPlayer());

        // Landscape must hide both status and navigation bars, giving 0 under the mask; portrait
        // must request both again.
        int bars = WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars();
        d.rotate(Configuration.ORIENTATION_LANDSCAPE);
        assertEquals(0, d.activity.getWindow().getInsetsController().getRequestedVisibleTypes() & bars);
        d.rotate(Configuration.ORIENTATION_PORTRAIT);
        assertEquals(bars, d.activity.getWindow().getInsetsController().getRequestedVisibleTypes() & bars);

        // Robolectric's WebView never takes focus, so the test sees the refocus step by its flags.
        d.web.setFocusableInTouchMode(false);
        // A D-pad key must make the WebView focusable in touch mode again.
        d.key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(d.web.isFocusableInTouchMode());
    }

    @Test
    public void tvIsDetectedTaggedAndGivenTheTextureViewWithoutPip() throws Exception {
        Device d = new Device(true);
        assertTrue(d.call("isTv", args()).getJSONObject("data").getBoolean("tv"));
        assertTrue(d.web.getSettings().getUserAgentString().endsWith(" CMTV-TV"));
        // The TV gets a TextureView surface. Without picture-in-picture, pipSupported is false and
        // enterPip rejects.
        assertTrue(playerView(d).getVideoSurfaceView() instanceof TextureView);
        assertFalse(d.call("pipSupported", args()).getJSONObject("data").getBoolean("supported"));
        assertEquals("Picture-in-picture isn't available on this device",
                rejection(d.call("enterPip", args())));
    }

    @Test
    public void playStartsAStreamWithTheDefaultUserAgent() throws Exception {
        Device d = new Device(false);
        // An empty url is rejected before anything plays.
        assertEquals("url is required", rejection(d.call("play", args("url", ""))));
        assertResolved(d.call("play", args("url", Device.serve("/live.wav"), "title", "News")));
        // await consumes events up to the match, so this pair checks that buffering comes before
        // playing.
        assertEquals("buffering", d.await("state").getString("state"));
        assertEquals("playing", d.await("state").getString("state"));
        assertEquals(View.VISIBLE, playerView(d).getVisibility());
        ExoPlayer player = TvPlayerPlugin.sharedPlayer();
        assertEquals("News", player.getMediaMetadata().title.toString());
        assertEquals("CM TV", player.getMediaMetadata().artist.toString());
        // With no userAgent option, the request carries the default VLC string; the next play's
        // userAgent replaces it.
        awaitRequest(d, "User-Agent", "VLC/3.0.20 LibVLC/3.0.20");

        assertResolved(d.call("play", args("url", Device.serve("/a.wav"), "userAgent", "Box/1")));
        awaitRequest(d, "User-Agent", "Box/1");
    }

    @Test
    public void hlsIsNamedByTheUrl() throws Exception {
        Device d = new Device(false);
        // A .m3u8 path, or output or type set to m3u8 in the query, must give the HLS MIME type.
        // The .wav item must carry none. Each url is the assertion's message.
        for (String url : new String[] {"/a.m3u8", "/live?output=m3u8", "/live?type=m3u8", "/a.wav"}) {
            d.call("play", args("url", Device.serve(url)));
            String mime = TvPlayerPlugin.sharedPlayer().getCurrentMediaItem().localConfiguration.mimeType;
            assertEquals(url, url.endsWith("wav") ? null : MimeTypes.APPLICATION_M3U8, mime);
        }
    }

    @Test
    public void vodStartsAtItsStartPosition() throws Exception {
        Device d = new Device(false);
        // For VOD, start 3000.4 ms lands between 3000 and 4000. Without vod the start is ignored,
        // so the live stream stays under 1 s.
        d.call("play", args("url", Device.serve("/film.wav"), "vod", true, "start", 3000.4));
        long pos = TvPlayerPlugin.sharedPlayer().getCurrentPosition();
        assertTrue(String.valueOf(pos), pos >= 3000 && pos < 4000);
        d.call("play", args("url", Device.serve("/live.wav"), "start", 3000.4));
        assertTrue(TvPlayerPlugin.sharedPlayer().getCurrentPosition() < 1000);
    }

    @Test
    public void stopPauseAndResume() throws Exception {
        Device d = new Device(false);
        d.call("play", args("url", Device.serve("/live.wav")));
        ExoPlayer player = TvPlayerPlugin.sharedPlayer();
        // pause keeps the item and only clears playWhenReady; resume sets it again.
        assertResolved(d.call("pause", args()));
        assertFalse(player.getPlayWhenReady());
        assertEquals(1, player.getMediaItemCount());
        assertResolved(d.call("resume", args()));
        assertTrue(player.getPlayWhenReady());

        // stop removes the item and hides the view, yet a later resume loads the item again and
        // leaves the idle state.
        assertResolved(d.call("stop", args()));
        assertEquals(0, player.getMediaItemCount());
        assertEquals(View.GONE, playerView(d).getVisibility());
        d.call("resume", args());
        assertEquals(1, player.getMediaItemCount());
        assertNotEquals(Player.STATE_IDLE, player.getPlaybackState());
    }

    @Test
    public void seekIsHeldASecondBeforeTheEndAndStatusReports() throws Exception {
        Device d = new Device(false);
        // The film is 10 s of WAV, hence dur 10000. Pausing and waiting for a state event first
        // keeps the position from moving during the seeks.
        d.call("play", args("url", Device.serve("/film.wav"), "vod", true));
        d.call("pause", args());
        d.await("state");
        // 700000 ms is past the end and must be held at 9000, one second before the 10000 ms end.
        // The later -5 must become 0.
        d.call("seek", args("ms", 700000));
        d.settle(200);
        JSONObject status = d.call("status", args()).getJSONObject("data");
        assertEquals(9000, status.getLong("pos"));
        assertEquals(10000, status.getLong("dur"));
        assertFalse(status.getBoolean("playing"));
        d.call("seek", args("ms", -5));
        d.settle(200);
        assertEquals(0, d.call("status", args()).getJSONObject("data").getLong("pos"));
    }

    @Test
    public void videoAreaAndAspect() throws Exception {
        Device d = new Device(false);
        PlayerView view = playerView(d);
        View parent = (View) view.getParent();
        // Values are fractions of the parent. Width 0.5 gives half its width, and left 0.5 becomes
        // a translation of half its width. Height 2.0 is held to the full parent height.
        assertResolved(d.call("setVideoArea", args("left", 0.5, "top", 0.0, "width", 0.5, "height", 2.0)));
        assertEquals(Math.round(parent.getWidth() * 0.5), view.getLayoutParams().width);
        assertEquals(parent.getHeight(), view.getLayoutParams().height);
        assertEquals(parent.getWidth() * 0.5f, view.getTranslationX(), 0.01);
        // Empty options return to full size with no translation.
        d.call("setVideoArea", args());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, view.getLayoutParams().width);
        assertEquals(0f, view.getTranslationX(), 0);

        // zoom and fill map to the matching resize modes, while stretch maps to RESIZE_MODE_FIT.
        d.call("setAspect", args("mode", "zoom"));
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, view.getResizeMode());
        d.call("setAspect", args("mode", "fill"));
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FILL, view.getResizeMode());
        d.call("setAspect", args("mode", "stretch"));
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FIT, view.getResizeMode());
    }

    @Test
    public void leavingWhilePlayingEntersPipAndClosingItHalts() throws Exception {
        Device d = new Device(false);
        // Home while playing on a phone enters picture-in-picture, and the page gets pip active
        // true. The half-size video area is set aside for full width.
        assertTrue(d.call("pipSupported", args()).getJSONObject("data").getBoolean("supported"));
        d.call("play", args("url", Device.serve("/live.wav")));
        d.call("setVideoArea", args("width", 0.5, "height", 0.5));
        d.home();
        assertTrue(d.activity.isInPictureInPictureMode());
        assertTrue(d.await("pip").getBoolean("active"));
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, playerView(d).getLayoutParams().width);

        // Closing the window sends pip false and drops the stream's item. Restarting and resuming
        // the activity loads it again.
        d.closePip();
        assertFalse(d.await("pip").getBoolean("active"));
        assertEquals(0, TvPlayerPlugin.sharedPlayer().getMediaItemCount());
        // Back in the app, the dropped stream starts again.
        d.controller.restart().resume();
        assertEquals(1, TvPlayerPlugin.sharedPlayer().getMediaItemCount());
    }

    @Test
    public void leavingWhileStoppedKeepsThePhoneOutOfPip() throws Exception {
        // With playback stopped, Home sends the phone to the background, not into
        // picture-in-picture.
        Device d = new Device(false);
        d.call("play", args("url", Device.serve("/live.wav")));
        d.call("stop", args());
        d.home();
        assertFalse(d.activity.isInPictureInPictureMode());
    }

    @Test
    public void playerErrorsReachThePage() throws Exception {
        Device d = new Device(false);
        // The server answers 404 for non-.wav paths, which must reach the page as an error event
        // with that code name.
        d.call("play", args("url", Device.serve("/missing.mp4")));
        assertEquals("ERROR_CODE_IO_BAD_HTTP_STATUS", d.await("error").getString("code"));
    }

    @Test
    public void tvPausesOnStopAndResumesLiveAtTheEdge() throws Exception {
        // On TV, stopping the activity pauses but keeps the item, and resuming plays again.
        // Destroying it clears the items, detaches the player from the view and stops
        // PlaybackService.
        Device d = new Device(true);
        d.call("play", args("url", Device.serve("/live.wav")));
        ExoPlayer player = TvPlayerPlugin.sharedPlayer();
        d.controller.pause().stop();
        assertFalse(player.getPlayWhenReady());
        assertEquals(1, player.getMediaItemCount());
        d.controller.restart().resume();
        assertTrue(player.getPlayWhenReady());

        d.controller.pause().stop().destroy();
        assertEquals(0, player.getMediaItemCount());
        assertNull(playerView(d).getPlayer());
        assertEquals(PlaybackService.class.getName(),
                shadowOf(d.activity.getApplication()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void phoneKeepsPlayingWhenStoppedOutsidePip() throws Exception {
        // On a phone outside picture-in-picture, stopping the activity leaves the player playing
        // with its item.
        Device d = new Device(false);
        d.call("play", args("url", Device.serve("/live.wav")));
        d.controller.pause().stop();
        assertTrue(TvPlayerPlugin.sharedPlayer().getPlayWhenReady());
        assertEquals(1, TvPlayerPlugin.sharedPlayer().getMediaItemCount());
    }
}
