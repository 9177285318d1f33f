/*
 * Checks PlaybackService's media session against the plugin's shared player. A phone Device starts
 * playback through the page's "play" call, then a MediaController connected to the session reads
 * the title and pauses the player. Its skips reach the page as "remote" events with dir 1 for next
 * and -1 for previous. Removing the task must clear the player's items and stop the service, and a
 * service created with no player must stop itself and offer no session. Each test ends with
 * Device.reset so the static service and player don't reach the next test.
 */
package com.elmelin.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import androidx.media3.common.Player;
import androidx.media3.session.MediaController;

import com.getcapacitor.JSObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class PlaybackServiceTest {

    @After
    public void reset() { Device.reset(); }

    @Test
    public void sessionDrivesTheSharedPlayerAndTurnsSkipsIntoRemoteSteps() throws Exception {
        Device d = new Device(false);
        d.call("play", new JSObject().put("url", Device.serve("/live.wav")).put("title", "News"));
        MediaController remote = d.mediaController();
        // Gives the session 300 ms to pass the player's metadata to the controller before the
        // title is read.
        d.settle(300);
        assertEquals("News", remote.getMediaMetadata().title.toString());
        assertTrue(remote.isCommandAvailable(Player.COMMAND_SEEK_TO_NEXT));
        remote.seekToNext();
        assertEquals(1, d.await("remote").getInt("dir"));
        remote.seekToPrevious();
        assertEquals(-1, d.await("remote").getInt("dir"));
        remote.pause();
        d.settle(100);
        assertFalse(TvPlayerPlugin.sharedPlayer().getPlayWhenReady());

        NotificationManager nm = (NotificationManager) d.activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Takes the first posted notification, so at least one must exist by now; its small icon
        // must be the app's own drawable.
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals(R.drawable.cmtv_notif, n.getSmallIcon().getResId());
    }

    @Test
    public void removingTheTaskStopsPlaybackAndTheService() throws Exception {
        Device d = new Device(false);
        d.call("play", new JSObject().put("url", Device.serve("/live.wav")));
        // Called directly with a null intent and followed by no settle, so clearing the items and
        // stopping the service must happen within this call.
        Device.service.get().onTaskRemoved(null);
        assertEquals(0, TvPlayerPlugin.sharedPlayer().getMediaItemCount());
        assertTrue(shadowOf(Device.service.get()).isStoppedBySelf());
    }

    @Test
    public void withoutAPlayerTheServiceStopsAndOffersNoSession() {
        // Built without a Device, so no play call has created a shared player, and the previous
        // test's reset set PLAYER to null.
        ServiceController<PlaybackService> service = Robolectric.buildService(PlaybackService.class).create();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertNull(service.get().onGetSession(null));
    }
}
