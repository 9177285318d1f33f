/*
 * Runs a single shared ExoPlayer inside a PlayerView placed beneath the Capacitor WebView, whose
 * background is made transparent so the page draws over the video. Each page call hops to the UI
 * thread and changes the player or the view. Player events reach the page through the static
 * INSTANCE as "state", "error", "pip" and "remote" listener notifications. play() stores the
 * source in the last* fields so startMedia can rebuild it later, and wantPlaying, vod, startMs and
 * userPaused decide what the lifecycle callbacks do. Picture-in-picture params are refreshed on
 * playback and video-size changes, and leaving picture-in-picture sets a one-shot flag that makes
 * the next stop halt playback.
 */
package com.elmelin.app;

import android.app.Activity;
import android.app.PictureInPictureParams;
import android.app.UiModeManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.util.Rational;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.session.MediaController;
import androidx.media3.session.SessionToken;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.common.util.concurrent.ListenableFuture;

/**
 * Native video player for CM TV, drawn behind a transparent WebView.
 *
 * The player is a process-wide singleton shared with the playback service.
 */
@CapacitorPlugin(name = "TvPlayer")
public class TvPlayerPlugin extends Plugin {

    /**
     * Used by play() whenever the page passes no userAgent or an empty one; startMedia hands it to
     * the HTTP data source.
     */
    private static final String DEFAULT_UA = "VLC/3.0.20 LibVLC/3.0.20";

    /**
     * Static, so it outlives any one plugin instance. ensurePlayer builds it lazily.
     * handleOnDestroy stops it and clears its items but keeps the object.
     */
    private static ExoPlayer PLAYER;
    /**
     * The plugin that the static callbacks (player listener, picture-in-picture, remote, task
     * removal) report to. It is set in load and cleared in handleOnDestroy only while it still
     * points at the instance being destroyed, so a newer instance is not dropped.
     */
    private static TvPlayerPlugin INSTANCE;

    // Gives other parts of the app access to the shared player.
    static ExoPlayer sharedPlayer() {
        // Null until ensurePlayer has run for the first time.
        return PLAYER;
    }

    /**
     * Created once by attachView and inserted at index 0 of the WebView's parent.
     */
    private PlayerView playerView;

    /**
     * Connection to PlaybackService's media session. It stays null until the first startMedia and
     * is released in handleOnDestroy.
     */
    private ListenableFuture<MediaController> controllerFuture;

    /**
     * The last* fields are written only by play(). startMedia reads them, so resume and
     * handleOnResume can rebuild the same source after halt has cleared it.
     */
    private String lastUrl;
    private String lastUa;
    private String lastTitle;
    private String lastSubtitle;
    private String lastArtwork;
    // Whether something is meant to be playing right now.
    private boolean wantPlaying = false;
    // Whether the activity is currently in picture-in-picture mode.
    private boolean pipActive = false;
    // Set when picture-in-picture was just left; the next onStop then
    // halts playback. One-shot: cleared on stop and resume.
    private boolean leftPip = false;
    // Device class, decided once at load.
    private boolean isTv = false;

    // On-demand content (vod=true on play()); its position is kept in
    // startMs when playback is halted so it can resume there.
    private boolean vod = false;
    /**
     * Milliseconds. It is only nonzero for VOD, and halt overwrites it with the current position.
     */
    private long startMs = 0;
    // Set when the user explicitly paused; cleared by play() and resume().
    private boolean userPaused = false;

    @Override
    public void load() {
        // Set before the player exists, so the first listener events already find this instance.
        INSTANCE = this;
        isTv = detectTv(getContext());
        if (isTv) {
            // Lets the web page tell it runs on a TV.
            try {
                // Any failure while reaching the WebView settings is swallowed; isTv stays true
                // for the rest of the plugin.
                WebSettings settings = getBridge().getWebView().getSettings();
                String ua = settings.getUserAgentString();
                // The contains check stops the marker from being appended twice if load runs again
                // on the same WebView.
                if (ua != null && !ua.contains("CMTV-TV")) {
                    settings.setUserAgentString(ua + " CMTV-TV");
                }
            } catch (Exception ignored) {}
        }
        // View changes must run on the main thread. ensurePlayer comes first because attachView
        // binds PLAYER to the new view.
        getActivity().runOnUiThread(() -> {
            ensurePlayer(getContext());
            attachView();
        });
    }

    /**
     * Treats a device as a TV when it declares leanback, has no
     * touchscreen, is a Fire TV, declares the television feature or runs
     * in the television UI mode.
     */
    static boolean detectTv(Context context) {
        // The checks short-circuit in order. The lack of a touchscreen alone is enough to count as
        // a TV.
        PackageManager pm = context.getPackageManager();
        if (pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK)) return true;
        if (!pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)) return true;
        if (pm.hasSystemFeature("amazon.hardware.fire_tv")) return true;
        if (pm.hasSystemFeature(PackageManager.FEATURE_TELEVISION)) return true;
        // A null UiModeManager counts as not a TV.
        UiModeManager uiMode = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        return uiMode != null && uiMode.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    @PluginMethod
    public void isTv(PluginCall call) {
        // Returns the value cached in load; nothing is detected again here.
        JSObject ret = new JSObject();
        ret.put("tv", isTv);
        call.resolve(ret);
    }

    // Gives keyboard and D-pad focus back to the WebView.
    void focusWeb() {
        WebView web = getBridge().getWebView();
        // Does nothing when the bridge has no WebView yet.
        if (web == null) return;
        web.setFocusable(true);
        web.setFocusableInTouchMode(true);
        // Focus is requested only when the WebView lacks it, which avoids redundant focus changes.
        if (!web.hasFocus()) web.requestFocus();
    }

    private static void ensurePlayer(Context context) {
        // Idempotent across plugin instances: only the first call builds the player.
        if (PLAYER != null) return;
        // The application context keeps the long-lived static player from holding on to an
        // activity.
        Context app = context.getApplicationContext();
        // 15-50s forward buffer, 1.5s to start, 3s after a rebuffer.
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(15_000, 50_000, 1_500, 3_000)
                .build();
        // Media usage with movie content type. The true passed below lets the player manage audio
        // focus itself.
        AudioAttributes attrs = new AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                .build();
        // The player also pauses when audio becomes noisy (headphones unplugged) and holds wake
        // and Wi-Fi locks while playing.
        PLAYER = new ExoPlayer.Builder(app)
                .setLoadControl(loadControl)
                .setAudioAttributes(attrs, true)
                .setHandleAudioBecomingNoisy(true)
                .setWakeMode(C.WAKE_MODE_NETWORK)
                .build();
        // Registered once, together with the player. Every handler looks up INSTANCE at event
        // time, so events follow whichever plugin is current.
        PLAYER.addListener(new Player.Listener() {
            @Override public void onPlaybackStateChanged(int state) {
                String s;
                switch (state) {
                    case Player.STATE_BUFFERING: s = "buffering"; break;
                    // READY is reported as "playing" even when playWhenReady is false, so a paused
                    // but loaded player also reports "playing".
                    case Player.STATE_READY: s = "playing"; break;
                    case Player.STATE_ENDED: s = "ended"; break;
                    default: s = "idle";
                }
                TvPlayerPlugin ref = INSTANCE;
                if (ref != null) {
                    JSObject data = new JSObject();
                    data.put("state", s);
                    ref.notifyListeners("state", data);
                }
                // A live stream that ended while still wanted is restarted
                // at its default position; VOD is left ended.
                if (state == Player.STATE_ENDED && ref != null
                        && ref.wantPlaying && !ref.vod
                        && PLAYER != null) {
                    PLAYER.seekToDefaultPosition();
                    PLAYER.prepare();
                }
            }
            @Override public void onPlayerError(PlaybackException error) {
                // Fell behind the live window: jump back to the live edge.
                if (PLAYER != null && error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
                    // After this error the player is idle, so prepare is needed to load again. The
                    // seek comes first so loading restarts at the live edge. This error is not
                    // forwarded to the page.
                    PLAYER.seekToDefaultPosition();
                    PLAYER.prepare();
                    return;
                }
                // Report any other error to the page.
                TvPlayerPlugin ref = INSTANCE;
                if (ref == null) return;
                JSObject err = new JSObject();
                // The symbolic error-code name, such as ERROR_CODE_IO_NETWORK_CONNECTION_FAILED,
                // not the number.
                err.put("code", error.getErrorCodeName());
                err.put("message", error.getMessage());
                ref.notifyListeners("error", err);
            }
            @Override public void onVideoSizeChanged(VideoSize size) {
                TvPlayerPlugin ref = INSTANCE;
                // Keeps the picture-in-picture aspect ratio in step with the actual video.
                if (ref != null) ref.updatePipParams();
            }
            @Override public void onIsPlayingChanged(boolean isPlaying) {
                TvPlayerPlugin ref = INSTANCE;
                // Refreshes auto-enter, which buildPipParams derives from wantPlaying.
                if (ref != null) ref.updatePipParams();
            }
        });
    }

    private void attachView() {
        // Runs once per plugin instance; later calls are no-ops.
        if (playerView != null) return;
        WebView web = getBridge().getWebView();
        // Assumes the WebView's parent is a ViewGroup; the cast fails otherwise.
        ViewGroup root = (ViewGroup) web.getParent();
        // Touch phones get the default PlayerView; TVs and devices without
        // a touchscreen get the texture-based layout.
        if (!isTv && getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)) {
            playerView = new PlayerView(getContext());
        } else {
            playerView = (PlayerView) LayoutInflater.from(getContext())
                            .inflate(R.layout.cmtv_player_texture, root, false);
        }
        // No built-in controls, since the page draws its own. Not clickable, so the view does not
        // consume touches.
        playerView.setUseController(false);
        playerView.setClickable(false);
        playerView.setShutterBackgroundColor(Color.BLACK);
        playerView.setBackgroundColor(Color.BLACK);
        playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
        // Clears the last frame when the player is reset instead of keeping it on screen.
        playerView.setKeepContentOnPlayerReset(false);
        // The page keeps focus; the player view never takes it.
        playerView.setFocusable(false);
        playerView.setFocusableInTouchMode(false);
        // Keeps the screen awake while the view is attached and visible.
        playerView.setKeepScreenOn(true);
        // Hidden until playback starts.
        playerView.setVisibility(View.GONE);
        // Index 0 draws it beneath the WebView.
        root.addView(playerView, 0, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The transparent WebView background lets the video underneath show through.
        web.setBackgroundColor(Color.TRANSPARENT);
        playerView.setPlayer(PLAYER);
        // Hands focus back to the page after the view tree changed.
        focusWeb();
    }

    private void connectSession() {
        // One connection attempt per plugin instance.
        if (controllerFuture != null) return;
        try {
            SessionToken token = new SessionToken(getContext(),
                    new ComponentName(getContext(), PlaybackService.class));
            // The future is only stored, never awaited here. It matters only so handleOnDestroy
            // can release it.
            controllerFuture = new MediaController.Builder(getContext(), token).buildAsync();
        } catch (Exception e) {
            // Without the session, playback itself still works.
            controllerFuture = null;
        }
    }

    /**
     * Requires lastUrl to be non-null, since setMediaId, Uri.parse and toLowerCase use it
     * directly. play() validates it, and resume and handleOnResume check it first.
     */
    private void startMedia() {
        ensurePlayer(getContext());
        attachView();
        connectSession();
        // A new factory on each start picks up the current user agent. The 15 s connect and 20 s
        // read timeouts apply to every request of this source.
        DefaultHttpDataSource.Factory httpFactory = new DefaultHttpDataSource.Factory()
                .setUserAgent(lastUa)
                .setAllowCrossProtocolRedirects(true)
                .setConnectTimeoutMs(15_000)
                .setReadTimeoutMs(20_000);
        // An empty title or subtitle falls back to the fixed defaults.
        MediaMetadata.Builder metaB = new MediaMetadata.Builder()
                .setTitle(lastTitle != null && !lastTitle.isEmpty() ? lastTitle : "Live TV")
                .setArtist(lastSubtitle != null && !lastSubtitle.isEmpty() ? lastSubtitle : "CM TV")
                .setAlbumTitle("CM TV");
        // Only values starting with "http" (which covers https) become artwork; anything else is
        // ignored.
        if (lastArtwork != null && lastArtwork.startsWith("http")) {
            metaB.setArtworkUri(Uri.parse(lastArtwork));
        }
        MediaItem.Builder itemB = new MediaItem.Builder()
                .setMediaId(lastUrl)
                .setUri(Uri.parse(lastUrl))
                .setMediaMetadata(metaB.build());
        // Some playlist URLs only name the format in the query
        // (output=m3u8, type=m3u8); name HLS explicitly for those.
        String probe = lastUrl.toLowerCase();
        if (probe.contains(".m3u8")
                || probe.contains("output=m3u8")
                || probe.contains("type=m3u8")) {
            itemB.setMimeType(MimeTypes.APPLICATION_M3U8);
        }
        // Built after the HLS decision so the MIME type is part of the item it creates.
        DefaultMediaSourceFactory factory = new DefaultMediaSourceFactory(getContext())
                .setDataSourceFactory(httpFactory);
        // VOD starts at the saved position, if any.
        MediaSource mediaSource = factory.createMediaSource(itemB.build());
        // With startMs of 0, or for live content, the player uses the item's default position,
        // which is the live edge for a live stream.
        if (vod && startMs > 0) {
            PLAYER.setMediaSource(mediaSource, startMs);
        } else {
            PLAYER.setMediaSource(mediaSource);
        }
        // Play-when-ready is false only when vod and userPaused are both true. play() clears
        // userPaused, so this case occurs only when handleOnResume rebuilds a VOD that the user
        // paused.
        PLAYER.prepare();
        // A user pause on VOD survives a restart.
        PLAYER.setPlayWhenReady(!vod || !userPaused);
        // Set before updatePipParams so auto-enter is switched on for this source.
        wantPlaying = true;
        getBridge().getWebView().setBackgroundColor(Color.TRANSPARENT);
        // Reveals the view that attachView created hidden.
        playerView.setVisibility(View.VISIBLE);
        updatePipParams();
    }

    /**
     * Halting stops loading and drops the items but leaves wantPlaying to the caller. For VOD with
     * an item loaded, the position is saved first: halting at 754321 ms sets startMs to 754321,
     * and the next startMedia starts there. Math.max guards against a negative position.
     */
    private void halt() {
        if (PLAYER != null) {
            if (vod && PLAYER.getMediaItemCount() > 0) {
                startMs = Math.max(0, PLAYER.getCurrentPosition());
            }
            PLAYER.stop();
            PLAYER.clearMediaItems();
        }
    }

    @PluginMethod
    public void play(PluginCall call) {
        String url = call.getString("url");
        // Validation happens on the calling thread, so the rejection is immediate.
        if (url == null || url.isEmpty()) {
            call.reject("url is required");
            return;
        }
        String ua = call.getString("userAgent");
        if (ua == null || ua.isEmpty()) ua = DEFAULT_UA;
        String title = call.getString("title", "");
        String subtitle = call.getString("subtitle", "");
        String artwork = call.getString("artwork", "");
        // Boolean.TRUE.equals treats a null result as false.
        boolean vod = Boolean.TRUE.equals(call.getBoolean("vod", false));
        Double startVal = call.getDouble("start");
        // The start value is in milliseconds: 12345.6 rounds to 12346, and negative or NaN values
        // become 0.
        long startMs = (startVal == null || startVal.isNaN()) ? 0 : Math.max(0, Math.round(startVal));
        // A copy for the UI-thread lambda: ua is reassigned above, so it cannot be captured
        // directly.
        String userAgent = ua;
        getActivity().runOnUiThread(() -> {
            try {
                lastUrl = url;
                lastUa = userAgent;
                lastTitle = title;
                lastSubtitle = subtitle;
                lastArtwork = artwork;
                this.vod = vod;
                // startMs is ignored for live streams.
                this.startMs = vod ? startMs : 0;
                // A new source always starts playing.
                userPaused = false;
                // Any exception thrown while starting rejects the call with its message.
                startMedia();
                call.resolve();
            } catch (Exception e) {
                call.reject(e.getMessage() == null ? "Playback failed" : e.getMessage());
            }
        });
    }

    @PluginMethod
    public void stop(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            // Cleared before updatePipParams so auto-enter is switched off.
            wantPlaying = false;
            halt();
            // Hides the view so the page shows without a stale frame behind it.
            if (playerView != null) playerView.setVisibility(View.GONE);
            updatePipParams();
            call.resolve();
        });
    }

    @PluginMethod
    public void pause(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            // The media stays loaded, only play-when-ready changes. userPaused then keeps a VOD
            // paused when handleOnResume runs.
            userPaused = true;
            if (PLAYER != null) PLAYER.setPlayWhenReady(false);
            call.resolve();
        });
    }

    @PluginMethod
    public void resume(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            userPaused = false;
            if (PLAYER != null) {
                // An idle player has to be prepared again from scratch.
                if (PLAYER.getPlaybackState() == Player.STATE_IDLE && lastUrl != null) {
                    startMedia();
                }
                PLAYER.setPlayWhenReady(true);
            }
            call.resolve();
        });
    }

    @PluginMethod
    public void seek(PluginCall call) {
        Double msVal = call.getDouble("ms");
        // The same rounding and clamping as play's start value: -5 becomes 0.
        long ms = (msVal == null || msVal.isNaN()) ? 0 : Math.max(0, Math.round(msVal));
        getActivity().runOnUiThread(() -> {
            // On a non-seekable item the request is silently dropped, but the call still resolves.
            if (PLAYER != null && PLAYER.isCurrentMediaItemSeekable()) {
                long dur = PLAYER.getDuration();
                // The target is held at least one second before the end. With dur 600000 and ms
                // 700000 the target is 599000. A dur of 500 gives 0. An unknown duration
                // (negative) leaves ms unclamped.
                long target = dur > 0 ? Math.min(ms, Math.max(0, dur - 1000)) : ms;
                PLAYER.seekTo(target);
            }
            call.resolve();
        });
    }

    @PluginMethod
    public void status(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            JSObject ret = new JSObject();
            long dur = PLAYER == null ? 0 : PLAYER.getDuration();
            ret.put("pos", PLAYER == null ? 0 : Math.max(0, PLAYER.getCurrentPosition()));
            // An unknown duration (C.TIME_UNSET is negative) and a zero duration are both reported
            // as 0.
            ret.put("dur", dur <= 0 || dur == C.TIME_UNSET ? 0 : dur);
            ret.put("buffered", PLAYER == null ? 0 : Math.max(0, PLAYER.getBufferedPosition()));
            // Reports intent rather than actual output, so it is true while buffering.
            ret.put("playing", PLAYER != null
                    && PLAYER.getPlayWhenReady()
                    && PLAYER.getPlaybackState() != Player.STATE_ENDED);
            call.resolve(ret);
        });
    }

    @PluginMethod
    public void setVideoArea(PluginCall call) {
        // Position and size of the video as 0..1 fractions of the parent.
        double l = clamp(call.getDouble("left", 0.0));
        double t = clamp(call.getDouble("top", 0.0));
        double w = clamp(call.getDouble("width", 1.0));
        double h = clamp(call.getDouble("height", 1.0));
        // The arguments are read and clamped on the calling thread; only the layout work runs on
        // the UI thread.
        getActivity().runOnUiThread(() -> {
            if (playerView == null) { call.resolve(); return; }
            View parent = (View) playerView.getParent();
            // Parent size in pixels. If the parent has not been laid out yet, both are 0 and the
            // area collapses to 0x0.
            int pw = parent.getWidth(), ph = parent.getHeight();
            ViewGroup.LayoutParams lp = playerView.getLayoutParams();
            // A (near) full-size area fills the parent without translation.
            boolean full = w >= 0.999 && h >= 0.999;
            // Example: a 1920x1080 parent with left 0.5, top 0, width 0.5 and height 0.5 gives a
            // 960x540 view shifted 960 px right. Width and height both at or above 0.999 switch to
            // MATCH_PARENT with no shift.
            lp.width = full ? ViewGroup.LayoutParams.MATCH_PARENT : (int) Math.round(pw * w);
            lp.height = full ? ViewGroup.LayoutParams.MATCH_PARENT : (int) Math.round(ph * h);
            playerView.setLayoutParams(lp);
            playerView.setTranslationX(full ? 0 : (float) (pw * l));
            playerView.setTranslationY(full ? 0 : (float) (ph * t));
            call.resolve();
        });
    }

    private static double clamp(Double v) {
        // Null and NaN become 0, so a NaN width collapses the area. Other values are held within
        // 0..1.
        if (v == null || v.isNaN()) return 0;
        return Math.max(0, Math.min(1, v));
    }

    @PluginMethod
    public void setAspect(PluginCall call) {
        String mode = call.getString("mode", "fit");
        getActivity().runOnUiThread(() -> {
            if (playerView != null) {
                // Any mode other than "fill" or "zoom" falls back to fit.
                int rm = "fill".equals(mode) ? AspectRatioFrameLayout.RESIZE_MODE_FILL
                        : "zoom".equals(mode) ? AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                        : AspectRatioFrameLayout.RESIZE_MODE_FIT;
                playerView.setResizeMode(rm);
            }
            call.resolve();
        });
    }

    // Picture-in-picture.

    private boolean canPip() {
        // Never offered on a TV.
        return !isTv
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && getActivity().getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE);
    }

    /**
     * 16:9 is used until the player knows a video size.
     */
    private PictureInPictureParams buildPipParams() {
        Rational ratio = new Rational(16, 9);
        if (PLAYER != null) {
            VideoSize vs = PLAYER.getVideoSize();
            if (vs.width > 0 && vs.height > 0) {
                // Display ratio, including non-square pixels. A 1920x1080 video gives 1.7778, and
                // a 1440x1080 video with pixel ratio 1.333 gives about 1.777.
                float r = vs.width * vs.pixelWidthHeightRatio / vs.height;
                // Keep the ratio within the range the platform accepts.
                if (r > 2.39f) r = 2.39f;
                // 0.42 is about 1/2.39, rounded up.
                if (r < 0.42f) r = 0.42f;
                // Scaling by 1000 keeps three decimals: 1.7778 becomes 1778/1000.
                ratio = new Rational(Math.round(r * 1000), 1000);
            }
        }
        PictureInPictureParams.Builder b =
                new PictureInPictureParams.Builder().setAspectRatio(ratio);
        // Auto-enter and seamless resize exist only from API 31.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Auto-enter only while something is meant to play.
            b.setAutoEnterEnabled(wantPlaying);
            b.setSeamlessResizeEnabled(true);
        }
        return b.build();
    }

    void updatePipParams() {
        // A no-op when picture-in-picture is unavailable; failures while applying the params are
        // ignored.
        if (!canPip()) return;
        try {
            getActivity().setPictureInPictureParams(buildPipParams());
        } catch (Exception ignored) {}
    }

    /**
     * Enters picture-in-picture if something is meant to be playing and
     * the activity isn't in it already.
     */
    static void enterPipIfPlaying(Activity activity) {
        TvPlayerPlugin ref = INSTANCE;
        // Each guard returns quietly, with no result reported.
        if (ref == null || !ref.wantPlaying) return;
        if (!ref.canPip() || PLAYER == null) return;
        if (activity.isInPictureInPictureMode()) return;
        try {
            activity.enterPictureInPictureMode(ref.buildPipParams());
        } catch (Exception ignored) {}
    }

    /**
     * Entering picture-in-picture resets the video area to the full window; leaving does not
     * restore the earlier area. Both directions make the WebView visible and notify the page.
     * Leaving sets leftPip, which handleOnStop consumes.
     */
    static void onPipChanged(boolean active) {
        TvPlayerPlugin ref = INSTANCE;
        if (ref == null) return;
        // In picture-in-picture the video fills the whole window.
        if (active && ref.playerView != null) {
            ViewGroup.LayoutParams lp = ref.playerView.getLayoutParams();
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            ref.playerView.setLayoutParams(lp);
            ref.playerView.setTranslationX(0);
            ref.playerView.setTranslationY(0);
        }
        ref.pipActive = active;
        if (!active) {
            ref.leftPip = true;
        }
        WebView web = ref.getBridge().getWebView();
        if (web != null) web.setVisibility(View.VISIBLE);
        JSObject data = new JSObject();
        data.put("active", active);
        ref.notifyListeners("pip", data);
    }

    /**
     * Forwards a remote key direction to the page.
     */
    static void remote(int dir) {
        TvPlayerPlugin ref = INSTANCE;
        if (ref == null) return;
        JSObject data = new JSObject();
        // The direction value is passed through unchanged.
        data.put("dir", dir);
        ref.notifyListeners("remote", data);
    }

    // The task was swiped away: stop playback.
    static void onTaskRemoved() {
        // Unlike halt, this does not save a VOD position before clearing.
        TvPlayerPlugin ref = INSTANCE;
        if (ref != null) ref.wantPlaying = false;
        if (PLAYER != null) { PLAYER.stop(); PLAYER.clearMediaItems(); }
    }

    @PluginMethod
    public void pipSupported(PluginCall call) {
        JSObject ret = new JSObject();
        // Reports the same checks enterPip uses.
        ret.put("supported", canPip());
        call.resolve(ret);
    }

    // Explicit picture-in-picture request from the page.
    @PluginMethod
    public void enterPip(PluginCall call) {
        // Checked on the calling thread, so an unsupported device is rejected at once.
        if (!canPip()) { call.reject("Picture-in-picture isn't available on this device"); return; }
        getActivity().runOnUiThread(() -> {
            try {
                // A false return and a thrown exception both end in the same rejection.
                if (getActivity().enterPictureInPictureMode(buildPipParams())) {
                    call.resolve();
                } else {
                    call.reject("Turn on picture-in-picture for CM TV in your phone's settings");
                }
            } catch (Exception ignored) {
                call.reject("Turn on picture-in-picture for CM TV in your phone's settings");
            }
        });
    }

    @Override
    protected void handleOnPause() {
        // Nothing extra happens on pause; the work is done in handleOnStop.
        super.handleOnPause();
    }

    @Override
    protected void handleOnStop() {
        super.handleOnStop();
        Activity activity = getActivity();
        // Stopping in or right after picture-in-picture ends playback;
        // on a TV playback is just paused.
        boolean pip = leftPip || activity.isInPictureInPictureMode();
        // The flag is consumed on every stop, whether or not anything is playing.
        leftPip = false;
        // On a phone outside picture-in-picture nothing is done here, so playback continues while
        // stopped.
        if (PLAYER != null && wantPlaying) {
            if (pip) {
                halt();
            } else if (isTv) {
                PLAYER.setPlayWhenReady(false);
            }
        }
    }

    @Override
    protected void handleOnResume() {
        super.handleOnResume();
        // A resume without a stop in between discards a pending exit from picture-in-picture, so
        // it does not halt.
        leftPip = false;
        focusWeb();
        if (PLAYER != null && wantPlaying && lastUrl != null) {
            // The media was dropped: start it again.
            if (PLAYER.getMediaItemCount() == 0 || PLAYER.getPlaybackState() == Player.STATE_IDLE) {
                startMedia();
                return;
            }
            // A VOD pause the user asked for stays.
            if (vod && userPaused) return;
            // Live and already playing: nothing changes. Live and paused: it jumps to the live
            // edge and plays. VOD not paused by the user: it plays.
            if (vod || !PLAYER.getPlayWhenReady()) {
                if (!vod) {
                    // A paused live stream restarts at the live edge.
                    PLAYER.seekToDefaultPosition();
                    PLAYER.prepare();
                }
                PLAYER.setPlayWhenReady(true);
            }
        }
    }

    @Override
    protected void handleOnDestroy() {
        // The static PLAYER object is kept; only its media is stopped and cleared.
        wantPlaying = false;
        // Release the media, the view's player and the media session.
        halt();
        if (playerView != null) playerView.setPlayer(null);
        if (controllerFuture != null) {
            MediaController.releaseFuture(controllerFuture);
            controllerFuture = null;
        }
        try {
            // Failures while stopping the service are ignored.
            getContext().stopService(new Intent(getContext(), PlaybackService.class));
        } catch (Exception ignored) {}
        if (INSTANCE == this) INSTANCE = null;
        // super is called last, after the cleanup above.
        super.handleOnDestroy();
    }
}
