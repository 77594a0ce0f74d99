/*
 * A runnable Robolectric test that prints the notification before and after pressing Pause. It
 * also holds the static helpers that MusicNotificationManagerTest imports: media setup, track
 * building, sending a playlist, and reading and pressing the notification. Every helper that sends
 * something idles the main looper before it returns, so callers see the finished effects.
 */
package com.obvizo.v2.core.common.music;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The app's start in Robolectric: MusicService plays a two-track playlist of the plain audio
 * section that a client hands it through its media session, and this prints what the notification
 * shows, then presses its Pause and prints it again. The README tells how to run it.
 */
@RunWith(RobolectricTestRunner.class)
public class MusicServiceStart {

    @Test
    public void start() throws Exception {
        hostMediaPlaysEverySource();
        MusicService service = Robolectric.setupService(MusicService.class);
        MediaControllerCompat controller = new MediaControllerCompat(service, service.getSessionToken());

        play(controller, track("12", "34", null), track("12", "35", null));
        print(shownNotification());

        press(shownNotification(), "Pause");
        print(shownNotification());
    }

    /** The host's media: every source is a minute long and ready at once. */
    static void hostMediaPlaysEverySource() {
        // The provider answers every data source string alike, so the made-up example.com URLs
        // prepare without real media.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    /**
     * Example: track("12", "34", null) gives media id 12, title Track 34, subtitle Section 12, a
     * URI ending in 34.mp3, playlist id playlist-12 and unformatted id 34. A null artUrl stays
     * null, so play skips the art fetch.
     */
    static MediaMetadataCompat track(String sectionId, String itemId, String artUrl) {
        return new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, sectionId)
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, "https://example.com/audio/" + itemId + ".mp3")
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, "Track " + itemId)
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, "Section " + sectionId)
                .putString("__SECTION_ID__", sectionId)
                .putString("__PLAYLIST_ID__", "playlist-" + sectionId)
                .putString("__UNFORMATTED_ID__", itemId)
                .putString("__LARGE_THUMBNAIL__", artUrl)
                .build();
    }

    static void play(MediaControllerCompat controller, MediaMetadataCompat... tracks) {
        Bundle extras = new Bundle();
        // The service reads the list with getParcelableArrayList, hence the ArrayList copy; tracks
        // must not be empty, since tracks[0] is read.
        extras.putParcelableArrayList("__PLAYLIST__", new ArrayList<>(Arrays.asList(tracks)));
        controller.getTransportControls().playFromMediaId(tracks[0].getDescription().getMediaId(), extras);
        // Idling lets preparation finish, so playback has started and the notification is up when
        // play returns.
        shadowOf(getMainLooper()).idle();
    }

    static Notification shownNotification() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Gives null when nothing is posted under 103 or when it was cancelled.
        return shadowOf(manager).getNotification(103);
    }

    static List<String> labels(Notification notification) {
        List<String> labels = new ArrayList<>();
        for (Notification.Action action : notification.actions) {
            labels.add(action.title.toString());
        }
        return labels;
    }

    static void press(Notification notification, String label) throws Exception {
        // A label that is not shown gives index -1 and an ArrayIndexOutOfBoundsException; idling
        // afterwards runs the broadcast and the session calls it leads to.
        notification.actions[labels(notification).indexOf(label)].actionIntent.send();
        shadowOf(getMainLooper()).idle();
    }

    private static void print(Notification notification) {
        // The data string comes from the intent saved in the content PendingIntent, without
        // sending it.
        System.out.println("Notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                + " / " + notification.extras.getCharSequence(Notification.EXTRA_TEXT)
                + ", buttons " + labels(notification)
                + ", opens " + shadowOf(notification.contentIntent).getSavedIntent().getDataString());
    }
}
