/*
 * Runs a Media3 session service over the player held by TvPlayerPlugin, so the notification and
 * other media controllers can drive it. The player is wrapped so that next and previous commands
 * are always offered and become channel steps through TvPlayerPlugin.remote. onCreate needs the
 * shared player to exist already. If it does not, the service stops itself, and the session stays
 * null. The session's activity intent brings MainActivity back to the front. Removing the task
 * notifies the plugin and stops the service, and onDestroy releases the session.
 */
package com.elmelin.app;

import android.app.PendingIntent;
import android.content.Intent;

import androidx.annotation.Nullable;
import androidx.annotation.OptIn;
import androidx.media3.common.ForwardingPlayer;
import androidx.media3.common.Player;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.session.DefaultMediaNotificationProvider;
import androidx.media3.session.MediaSession;
import androidx.media3.session.MediaSessionService;

/**
 * MediaSessionService that exposes the shared ExoPlayer from TvPlayerPlugin
 * through a media session and its notification.
 */
public class PlaybackService extends MediaSessionService {

    /**
     * Null until onCreate finds a shared player, and set back to null in onDestroy.
     */
    private MediaSession session;

    @Override
    @OptIn(markerClass = UnstableApi.class)
    public void onCreate() {
        super.onCreate();
        ExoPlayer player = TvPlayerPlugin.sharedPlayer();
        // The session stays null here, so onGetSession returns null and Media3 rejects connecting
        // controllers.
        if (player == null) { stopSelf(); return; }

        DefaultMediaNotificationProvider np =
                new DefaultMediaNotificationProvider.Builder(this).build();
        np.setSmallIcon(R.drawable.cmtv_notif);
        setMediaNotificationProvider(np);

        // SINGLE_TOP with REORDER_TO_FRONT brings the existing MainActivity forward instead of
        // stacking a new one; FLAG_IMMUTABLE is needed for PendingIntents on recent Android
        // versions.
        PendingIntent launch = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // The session is given the wrapper, so controllers see its command set and its channel
        // remapping, not the raw player's.
        session = new MediaSession.Builder(this, new ChannelPlayer(player))
                .setSessionActivity(launch)
                .build();
    }

    @Nullable
    @Override
    public MediaSession onGetSession(MediaSession.ControllerInfo controllerInfo) {
        return session;
    }

    /**
     * Forwards to the shared ExoPlayer, but always offers next/previous and
     * remaps them to channel up/down.
     */
    @OptIn(markerClass = UnstableApi.class)
    private static final class ChannelPlayer extends ForwardingPlayer {
        ChannelPlayer(Player p) { super(p); }

        @Override
        public Player.Commands getAvailableCommands() {
            // The four next/previous commands are added to whatever the wrapped player reports, so
            // controllers show the skip buttons even for a single stream.
            return super.getAvailableCommands().buildUpon()
                    .add(COMMAND_SEEK_TO_NEXT)
                    .add(COMMAND_SEEK_TO_NEXT_MEDIA_ITEM)
                    .add(COMMAND_SEEK_TO_PREVIOUS)
                    .add(COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM)
                    .build();
        }
        @Override public boolean isCommandAvailable(int cmd) {
            // Answers true for the same four commands without asking the wrapped player, so this
            // stays consistent with getAvailableCommands.
            if (cmd == COMMAND_SEEK_TO_NEXT || cmd == COMMAND_SEEK_TO_NEXT_MEDIA_ITEM
                    || cmd == COMMAND_SEEK_TO_PREVIOUS || cmd == COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM) return true;
            return super.isCommandAvailable(cmd);
        }
        /**
         * Next maps to remote(1) and previous to remote(-1); the wrapped player's own seek methods
         * are never called.
         */
        @Override public void seekToNext() { TvPlayerPlugin.remote(1); }
        @Override public void seekToNextMediaItem() { TvPlayerPlugin.remote(1); }
        @Override public void seekToPrevious() { TvPlayerPlugin.remote(-1); }
        @Override public void seekToPreviousMediaItem() { TvPlayerPlugin.remote(-1); }
        /**
         * Both always return true, so controller UIs keep next and previous enabled.
         */
        @Override public boolean hasNextMediaItem() { return true; }
        @Override public boolean hasPreviousMediaItem() { return true; }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        TvPlayerPlugin.onTaskRemoved();
        stopSelf();
    }

    @Override
    public void onDestroy() {
        // The null check covers the case where onCreate stopped early without a session; setting
        // the field to null prevents a second release.
        if (session != null) { session.release(); session = null; }
        super.onDestroy();
    }
}
