/*
 * Runs MusicService under Robolectric, drives it through a MediaControllerCompat on its session
 * token or by pressing notification actions, and checks the notification posted under id 103, the
 * foreground state and the session's playback state. The section ids are entries in settings.json,
 * as SettingsTest checks: 12 is plain audio, 30 has the notification player disabled, and 21 and
 * 20 are used as live sections, of which only 20 drops its buffer when stopped. After each command
 * the main looper is idled, because preparation, state changes and notification updates are
 * delivered there.
 */
package com.obvizo.v2.core.common.music;

import static android.os.Looper.getMainLooper;
import static com.obvizo.v2.core.common.music.MusicServiceStart.hostMediaPlaysEverySource;
import static com.obvizo.v2.core.common.music.MusicServiceStart.labels;
import static com.obvizo.v2.core.common.music.MusicServiceStart.play;
import static com.obvizo.v2.core.common.music.MusicServiceStart.press;
import static com.obvizo.v2.core.common.music.MusicServiceStart.shownNotification;
import static com.obvizo.v2.core.common.music.MusicServiceStart.track;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.obvizo.journalduluxe.R;
import com.obvizo.v2.core.common.activities.SplashscreenActivity;
import com.obvizo.v2.core.common.music.utils.AlbumArtCache;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MusicNotificationManagerTest {

    private ServiceController<MusicService> mServiceController;
    private MusicService mService;
    private MediaControllerCompat mController;

    @Before
    public void setUp() {
        // The media provider is installed before the service exists, so every made-up audio URL
        // prepares; create runs only onCreate.
        hostMediaPlaysEverySource();
        mServiceController = Robolectric.buildService(MusicService.class).create();
        mService = mServiceController.get();
        mController = new MediaControllerCompat(mService, mService.getSessionToken());
    }

    @Test
    public void playingShowsTheTrackInTheForeground() throws Exception {
        // A real PNG on disk gives a file URL that URL.openStream can read, so the art fetch needs
        // no network.
        File art = File.createTempFile("art", ".png");
        try (FileOutputStream out = new FileOutputStream(art)) {
            Bitmap red = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
            red.eraseColor(Color.RED);
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        String artUrl = art.toURI().toString();
        play(mController, track("12", "34", null), track("12", "35", artUrl));

        Notification first = shadowOf(mService).getLastForegroundNotification();
        assertEquals("Track 34", first.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Section 12", first.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // At index 0 of two tracks there is no Previous, because setState offers skipping back
        // only above index 0.
        assertEquals(Arrays.asList("Pause", "Next"), labels(first));
        // A track without art shows the app icon as the large icon.
        assertTrue(showsImage(first, decode(R.drawable.icon)));
        NotificationManager notifications = mService.getSystemService(NotificationManager.class);
        // IMPORTANCE_NONE would mean a channel whose notifications are never shown.
        assertNotEquals(NotificationManager.IMPORTANCE_NONE,
                notifications.getNotificationChannel(first.getChannelId()).getImportance());

        mController.getTransportControls().skipToNext();
        shadowOf(getMainLooper()).idle();
        Notification second = shadowOf(mService).getLastForegroundNotification();
        assertEquals("Track 35", second.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // At the last index Next is gone and Previous appears.
        assertEquals(Arrays.asList("Previous", "Pause"), labels(second));
        // Until the art is fetched, the notification shows the audiotrack icon.
        assertTrue(showsImage(second, decode(R.drawable.ic_audiotrack_white_24dp)));

        // The fetch runs on AlbumArtCache's own thread, and its result reaches the cache only
        // through a task posted to the main looper, so each round sleeps and then idles that
        // looper; 500 rounds of 10 ms allow about five seconds.
        for (int i = 0; i < 500 && AlbumArtCache.getInstance().getBigImage(artUrl) == null; i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        // By then the shown notification's large icon matches the cached bitmap.
        assertTrue(showsImage(shownNotification(), AlbumArtCache.getInstance().getBigImage(artUrl)));
    }

    private Bitmap decode(int drawable) {
        return BitmapFactory.decodeResource(mService.getResources(), drawable);
    }

    private static boolean showsImage(Notification notification, Bitmap image) {
        // sameAs compares size, config and pixels, so a freshly decoded resource can match the
        // notification's bitmap.
        return notification.getLargeIcon().getBitmap().sameAs(image);
    }

    @Test
    public void aSectionWithTheNotificationPlayerDisabledGetsNone() {
        // Section 30 has disablenotificationplayer set, so playback reaches PLAYING, yet no
        // foreground notification is started and none is posted under 103.
        play(mController, track("30", "34", null));

        assertEquals(PlaybackStateCompat.STATE_PLAYING, mController.getPlaybackState().getState());
        assertNull(shadowOf(mService).getLastForegroundNotification());
        assertNull(shownNotification());
    }

    @Test
    public void theButtonsDriveTheSession() throws Exception {
        play(mController, track("12", "34", null), track("12", "35", null));

        press(shownNotification(), "Pause");
        assertEquals(PlaybackStateCompat.STATE_PAUSED, mController.getPlaybackState().getState());
        press(shownNotification(), "Play");
        assertEquals(PlaybackStateCompat.STATE_PLAYING, mController.getPlaybackState().getState());
        // Play restarts the track, so the reported position is 0 rather than where Pause left it.
        assertEquals(0, mController.getPlaybackState().getPosition());
        press(shownNotification(), "Next");
        assertEquals("Track 35", mController.getMetadata().getDescription().getTitle().toString());
        press(shownNotification(), "Previous");
        assertEquals("Track 34", mController.getMetadata().getDescription().getTitle().toString());
    }

    @Test
    public void aLiveSectionShowsStopWhichStopsOrResets() throws Exception {
        play(mController, track("21", "34", null));
        Notification live = shownNotification();
        // The live section's first action carries the stop icon but keeps the Pause label that
        // press looks for.
        assertEquals(R.drawable.ic_stop_white_24dp, live.actions[0].getIcon().getResId());
        press(live, "Pause");
        // Section 21 keeps its buffer, so the press only stops playback.
        assertEquals(PlaybackStateCompat.STATE_STOPPED, mController.getPlaybackState().getState());

        // This live section drops what it buffered when stopped.
        play(mController, track("20", "36", null));
        press(shownNotification(), "Pause");
        // STATE_NONE is what MusicService reports after its ACTION_RESET custom action.
        assertEquals(PlaybackStateCompat.STATE_NONE, mController.getPlaybackState().getState());
    }

    @Test
    public void stateChangesRebuildTheNotification() {
        play(mController, track("12", "34", null));

        mController.getTransportControls().pause();
        shadowOf(getMainLooper()).idle();
        // When paused, only Play is offered and the ongoing flag is cleared, so the notification
        // can be dismissed.
        assertEquals(Arrays.asList("Play"), labels(shownNotification()));
        assertEquals(0, shownNotification().flags & Notification.FLAG_ONGOING_EVENT);

        // Null extras replay the current track and keep the playlist.
        mController.getTransportControls().playFromMediaId("12", null);
        shadowOf(getMainLooper()).idle();
        assertEquals(Arrays.asList("Pause"), labels(shownNotification()));
        assertTrue((shownNotification().flags & Notification.FLAG_ONGOING_EVENT) != 0);

        // Stopped playback leaves the foreground but keeps the notification.
        mController.getTransportControls().stop();
        shadowOf(getMainLooper()).idle();
        assertTrue(shadowOf(mService).isForegroundStopped());
        assertNotNull(shownNotification());
    }

    @Test
    public void theContentIntentOpensTheSplashscreenAtTheItem() throws Exception {
        play(mController, track("12", "34", null));
        shownNotification().contentIntent.send();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SplashscreenActivity.class.getName(), opened.getComponent().getClassName());
        // The link is the custom scheme followed by the section id and the track's
        // __UNFORMATTED_ID__, here 12 and 34.
        assertEquals("journalduluxe://#!section=12&item=34", opened.getDataString());

        // Without the item's id the link is left empty.
        play(mController, track("12", null, null));
        shownNotification().contentIntent.send();
        assertEquals("", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
    }

    @Test
    public void destroyingTheServiceRemovesTheNotificationAndItsReceiver() {
        play(mController, track("12", "34", null));
        Intent pause = new Intent("com.obvizo.sampleapp.pause");
        // While playing, a receiver is registered for the pause broadcast; destroying the service
        // must unregister it as well as cancel the notification.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(pause));

        mServiceController.destroy();

        assertNull(shownNotification());
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(pause));
    }
}
