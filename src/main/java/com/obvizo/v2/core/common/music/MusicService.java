/*
 * A client's playFromMediaId reaches MediaSessionCallback, which may replace mPlaylist and reset
 * mCurrentIndex, then calls play for that index. play publishes the track's metadata, starts an
 * album art fetch and prepares the single reused MediaPlayer asynchronously. Only when preparation
 * finishes does playback start, the state turn PLAYING and the notification start. setState
 * derives the offered transport actions from mCurrentIndex and the playlist size. onCreate sets up
 * the session and its token before the notification manager, and onDestroy tears them down in
 * reverse order.
 */
package com.obvizo.v2.core.common.music;

import android.app.Notification;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.annotation.NonNull;
import androidx.media.MediaBrowserServiceCompat;

import com.obvizo.v2.core.common.music.utils.AlbumArtCache;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays a playlist that a client hands over through its media session's
 * playFromMediaId, the tracks under "__PLAYLIST__" in the extras, and shows it
 * in the MusicNotificationManager's notification.
 */
public class MusicService extends MediaBrowserServiceCompat {

    private MediaSessionCompat mSession;
    private MusicNotificationManager mMusicNotificationManager;
    private MediaPlayer mPlayer;
    private List<MediaMetadataCompat> mPlaylist = new ArrayList<>();
    private int mCurrentIndex;

    @Override
    public void onCreate() {
        super.onCreate();

        mSession = new MediaSessionCompat(this, "MusicService");
        mSession.setCallback(new MediaSessionCallback());
        setSessionToken(mSession.getSessionToken());

        try {
            mMusicNotificationManager = new MusicNotificationManager(this);
        } catch (RemoteException e) {
            throw new IllegalStateException("Could not create a MusicNotificationManager", e);
        }
    }

    @Override
    public void onDestroy() {
        mMusicNotificationManager.stopNotification();
        if (mPlayer != null) {
            mPlayer.release();
        }
        mSession.release();
        super.onDestroy();
    }

    @Override
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, Bundle rootHints) {
        // One fixed root and an empty child list: nothing is browsable, and tracks arrive only
        // inside playFromMediaId's extras.
        return new BrowserRoot("__ROOT__", null);
    }

    @Override
    public void onLoadChildren(@NonNull String parentId, @NonNull Result<List<MediaBrowserCompat.MediaItem>> result) {
        result.sendResult(new ArrayList<>());
    }

    public void startForegroundForMusicService(int notificationId, Notification notification) {
        startForeground(notificationId, notification);
    }

    public void stopForegroundForMusicService(boolean removeNotification) {
        stopForeground(removeNotification);
    }

    private void play(int index) {
        mCurrentIndex = index;
        final MediaMetadataCompat track = mPlaylist.get(index);
        mSession.setMetadata(track);

        String artUrl = track.getString("__LARGE_THUMBNAIL__");
        if (artUrl != null) {
            AlbumArtCache.getInstance().fetch(artUrl, (url, bigImage) -> {
                // This is an identity check on the track object, so a result that arrives after a
                // skip, or after a new playlist replaced the old one, is dropped. Example: play(1)
                // starts a fetch, then onSkipToPrevious runs play(0); the callback finds track 0
                // is not the fetched track and does nothing. Otherwise the same metadata is set
                // again, so controllers are told once more after the image is in the cache.
                if (mPlaylist.get(mCurrentIndex) == track) {
                    mSession.setMetadata(track);
                }
            });
        }

        // One player is kept across tracks; reset returns it to the idle state that setDataSource
        // requires.
        if (mPlayer == null) {
            mPlayer = new MediaPlayer();
        } else {
            mPlayer.reset();
        }
        try {
            mPlayer.setDataSource(this, Uri.parse(track.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI)));
        } catch (IOException e) {
            // On a bad source the state is ERROR and nothing is prepared, so the notification is
            // not started for this track.
            setState(PlaybackStateCompat.STATE_ERROR);
            return;
        }
        mPlayer.setOnPreparedListener(player -> {
            player.start();
            setState(PlaybackStateCompat.STATE_PLAYING);
            mMusicNotificationManager.startNotification(track.getString("__SECTION_ID__"),
                                                        track.getString("__PLAYLIST_ID__"));
        });
        mPlayer.prepareAsync();
    }

    private void setState(int state) {
        // Play, pause and stop are always offered, and the skip actions depend on the position.
        // Example: with two tracks, index 0 adds only SKIP_TO_NEXT and index 1 only
        // SKIP_TO_PREVIOUS; a one-track list gets neither.
        long actions = PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID | PlaybackStateCompat.ACTION_PAUSE
                | PlaybackStateCompat.ACTION_STOP;
        if (mCurrentIndex > 0) {
            actions |= PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;
        }
        if (mCurrentIndex < mPlaylist.size() - 1) {
            actions |= PlaybackStateCompat.ACTION_SKIP_TO_NEXT;
        }
        mSession.setPlaybackState(new PlaybackStateCompat.Builder()
                .setActions(actions)
                .setState(state, mPlayer.getCurrentPosition(), 1f)
                .build());
    }

    private class MediaSessionCallback extends MediaSessionCompat.Callback {

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            // Without a playlist, as the notification's Play sends it, the current track restarts.
            if (extras != null && extras.containsKey("__PLAYLIST__")) {
                mPlaylist = extras.getParcelableArrayList("__PLAYLIST__");
                mCurrentIndex = 0;
            }
            // Every replay goes through play, which resets and re-prepares the player, so a
            // resumed track starts again from position 0.
            play(mCurrentIndex);
        }

        @Override
        public void onPause() {
            mPlayer.pause();
            setState(PlaybackStateCompat.STATE_PAUSED);
        }

        @Override
        public void onStop() {
            mPlayer.stop();
            setState(PlaybackStateCompat.STATE_STOPPED);
        }

        @Override
        public void onCustomAction(String action, Bundle extras) {
            // Sent for live sections that drop what they buffered when stopped.
            if ("ACTION_RESET".equals(action)) {
                // Dropping the data source empties the buffer; a later Play without a playlist
                // makes play set the current track's source again.
                mPlayer.reset();
                setState(PlaybackStateCompat.STATE_NONE);
            }
        }

        @Override
        public void onSkipToNext() {
            // setState offers this action only while mCurrentIndex is below the last index.
            play(mCurrentIndex + 1);
        }

        @Override
        public void onSkipToPrevious() {
            // setState offers this action only while mCurrentIndex is above 0.
            play(mCurrentIndex - 1);
        }
    }
}
