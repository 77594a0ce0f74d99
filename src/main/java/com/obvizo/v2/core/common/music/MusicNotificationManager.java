/*
 * Shows and keeps current a media-style foreground notification for MusicService, and turns taps
 * on its buttons into transport commands on the service's media session. startNotification reads
 * metadata and playback state from a MediaControllerCompat, builds the notification through
 * createNotification, registers both the controller callback and this receiver, then hands the
 * notification to the service for foreground display. Afterwards the controller callback rebuilds
 * and re-posts the notification on each metadata or state change. Button presses come back as
 * package-scoped broadcasts to onReceive. The displayed flag, the session token and the section,
 * playlist and live-stream values taken from the latest metadata are shared by all of these paths.
 */
package com.obvizo.v2.core.common.music;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.RemoteException;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.media.app.NotificationCompat.MediaStyle;

import com.obvizo.journalduluxe.R;
import com.obvizo.v2.CommonConstants;
import com.obvizo.v2.GBApplication;
import com.obvizo.v2.core.common.activities.SplashscreenActivity;
import com.obvizo.v2.core.common.music.utils.AlbumArtCache;
import com.obvizo.v2.data.Settings;
import com.obvizo.v2.data.SettingsConstants;

/**
 * Acts as the receiver for its own notification buttons, so it is registered with the service only
 * while the notification is shown.
 */
public class MusicNotificationManager extends BroadcastReceiver {

    private static final int NOTIFICATION_ID = 103;

    private static final String GB_ACTION_MUSIC_PAUSE = "com.obvizo.sampleapp.pause";
    private static final String GB_ACTION_MUSIC_PLAY = "com.obvizo.sampleapp.play";
    private static final String GB_ACTION_MUSIC_STOP = "com.obvizo.sampleapp.stop";
    private static final String GB_ACTION_MUSIC_PREVIOUS = "com.obvizo.sampleapp.prev";
    private static final String GB_ACTION_MUSIC_NEXT = "com.obvizo.sampleapp.next";

    private final int mNotificationColor;
    private MusicService mMusicService;
    private MediaSessionCompat.Token mSessionToken;
    private MediaControllerCompat mController;
    private MediaControllerCompat.TransportControls mTransportControls;
    private PlaybackStateCompat mPlaybackState;
    private MediaMetadataCompat mMetadata;
    private NotificationManagerCompat mNotificationManager;

    private final PendingIntent mPauseIntent;
    private final PendingIntent mPlayIntent;
    private final PendingIntent mStopIntent;
    private final PendingIntent mPreviousIntent;
    private final PendingIntent mNextIntent;

    /**
     * Guards registration: startNotification registers the callback and receiver only when this is
     * false or the playlist changed, and stopNotification undoes them only when it is true.
     */
    private boolean mNotificationDisplayed;
    /**
     * Section, playlist and live-stream values are refreshed by each createNotification call from
     * the latest metadata and then read by startNotification and onReceive.
     */
    private String mSectionId;
    private String mPlaylistId;
    private boolean mIsLiveStream;



    public MusicNotificationManager(MusicService service) throws RemoteException {
        mMusicService = service;
        // Must run before anything touches mController, because it creates the controller and
        // transport controls from the service's session token.
        updateSessionToken();

        mNotificationColor = Color.DKGRAY;

        mNotificationManager = NotificationManagerCompat.from(service);

        String pkg = mMusicService.getPackageName();
        // All five broadcasts share request code 100 but carry different actions, so each yields
        // its own PendingIntent, and FLAG_CANCEL_CURRENT replaces any earlier one with the same
        // action.
        mPauseIntent = PendingIntent.getBroadcast(mMusicService, 100,
                                                  new Intent(GB_ACTION_MUSIC_PAUSE).setPackage(pkg), PendingIntent.FLAG_CANCEL_CURRENT);
        mPlayIntent = PendingIntent.getBroadcast(mMusicService, 100,
                                                 new Intent(GB_ACTION_MUSIC_PLAY).setPackage(pkg), PendingIntent.FLAG_CANCEL_CURRENT);
        mStopIntent = PendingIntent.getBroadcast(mMusicService, 100,
                                                 new Intent(GB_ACTION_MUSIC_STOP).setPackage(pkg), PendingIntent.FLAG_CANCEL_CURRENT);
        mPreviousIntent = PendingIntent.getBroadcast(mMusicService, 100,
                                                     new Intent(GB_ACTION_MUSIC_PREVIOUS).setPackage(pkg), PendingIntent.FLAG_CANCEL_CURRENT);
        mNextIntent = PendingIntent.getBroadcast(mMusicService, 100,
                                                 new Intent(GB_ACTION_MUSIC_NEXT).setPackage(pkg), PendingIntent.FLAG_CANCEL_CURRENT);

        // Clears any notification this app still has posted when a new manager is created.
        mNotificationManager.cancelAll();

    }

    /**
     * Posts the notification and starts tracking the session to keep it
     * updated.
     */
    public void startNotification(String sectionUniqueId, String playlistUniqueId) {

        // A section can opt out of the notification player; in that case nothing is built,
        // registered or promoted to foreground.
        if (Settings.getGbsettingsSectionsDisablenotificationplayer(sectionUniqueId)) {

            return;
        }

        mMetadata = mController.getMetadata();
        mPlaybackState = mController.getPlaybackState();

        // Built before the registration below because createNotification refreshes mIsLiveStream
        // and mPlaylistId, which the filter and the playlist comparison depend on; it returns null
        // until both metadata and playback state are known.
        Notification notification = createNotification();
        // Example: if playlist "A" is shown and startNotification is called for "B", the callback
        // and receiver are registered again for the new playlist.
        if (!mNotificationDisplayed || !playlistUniqueId.equals(mPlaylistId)) {
            if (notification != null) {
                mController.registerCallback(mCb);
                IntentFilter filter = new IntentFilter();
                filter.addAction(GB_ACTION_MUSIC_NEXT);
                // Only one of stop and pause is listened for, matching the single button
                // addPlayPauseAction shows for live and non-live content.
                filter.addAction(mIsLiveStream ? GB_ACTION_MUSIC_STOP : GB_ACTION_MUSIC_PAUSE);
                filter.addAction(GB_ACTION_MUSIC_PLAY);
                filter.addAction(GB_ACTION_MUSIC_PREVIOUS);
                mMusicService.registerReceiver(this, filter);

            }
        }

        if (notification != null) {
            mNotificationDisplayed = true;
            mMusicService.startForegroundForMusicService(NOTIFICATION_ID, notification);
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    private String createNotificationChannel(String channelId, String channelName){

        // Low importance keeps the channel silent; calling this again with the same id does not
        // create a second channel.
        NotificationChannel chan = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

        NotificationManager service = (NotificationManager) GBApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        service.createNotificationChannel(chan);

        return channelId;
    }


    /**
     * Removes the notification and stops tracking the session.
     */
    public void stopNotification() {

        if (mNotificationDisplayed) {

            mNotificationDisplayed = false;

            // Passes true to the service here, whereas the playback-state callback passes false
            // when playback stops.
            mController.unregisterCallback(mCb);

            mMusicService.stopForegroundForMusicService(true);

            try {
                mNotificationManager.cancel(NOTIFICATION_ID);

                // Throws IllegalArgumentException if this receiver was never registered, which the
                // catch below absorbs.
                mMusicService.unregisterReceiver(this);
            } catch (IllegalArgumentException ex) {
                // ignore if the receiver is not registered.
            }

        }
    }

    /**
     * Sets the displayed flag without posting anything; the flag decides whether
     * updateSessionToken registers the callback and whether setNotificationPlaybackState keeps the
     * service in foreground.
     */
    public void setStarted(boolean started) {

        mNotificationDisplayed = started;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        final String action = intent.getAction();
        if (action == null) {
            return;
        }
        switch (action) {

            case GB_ACTION_MUSIC_PAUSE:
                mTransportControls.pause();
                break;

            case GB_ACTION_MUSIC_PLAY:
                // Play restarts from the media id of the current metadata's description instead of
                // a plain play command.
                mTransportControls.playFromMediaId(mMetadata.getDescription().getMediaId(), null);
                break;

            case GB_ACTION_MUSIC_NEXT:
                mTransportControls.skipToNext();
                break;

            case GB_ACTION_MUSIC_PREVIOUS:
                mTransportControls.skipToPrevious();
                break;

            // Only reached for live content, the one case where the stop intent is used.
            case GB_ACTION_MUSIC_STOP:

                // Depending on the section setting, the session gets the custom "ACTION_RESET"
                // action instead of a plain stop.
                if(Settings.getGbsettingsSectionsLivenobufferwhenstopped(mSectionId)){
                    mTransportControls.sendCustomAction("ACTION_RESET", null);

                }else{

                    mTransportControls.stop();

                }

                break;
        }
    }

    /**
     * Update the state based on a change on the session token. Called either when
     * we are running for the first time or when the media session owner has destroyed the session
     * (see {@link android.media.session.MediaController.Callback#onSessionDestroyed()})
     */
    private void updateSessionToken() throws RemoteException {
        MediaSessionCompat.Token freshToken = mMusicService.getSessionToken();

        // True only when the token actually changed: null to non-null, or non-null to a different
        // or null token; an unchanged token leaves the controller and its callback as they are.
        if (mSessionToken == null && freshToken != null || mSessionToken != null && !mSessionToken.equals(freshToken)) {
            if (mController != null) {
                // The old controller's callback is removed first so events from the destroyed
                // session no longer rebuild the notification.
                mController.unregisterCallback(mCb);
            }
            mSessionToken = freshToken;
            // If the new token is null, the previous controller and transport controls stay in
            // their fields.
            if (mSessionToken != null) {
                mController = new MediaControllerCompat(mMusicService, mSessionToken);
                mTransportControls = mController.getTransportControls();
                // The callback is registered again only if the notification is shown, matching
                // what startNotification would have done.
                if (mNotificationDisplayed) {
                    mController.registerCallback(mCb);
                }
            }
        }
    }

    private PendingIntent createContentIntent(MediaDescriptionCompat description) {
        Intent openUI = new Intent(mMusicService, SplashscreenActivity.class);
        // SINGLE_TOP reuses the splash screen if it is already at the top, and the data URI
        // carries the deep link to the playing item.
        openUI.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        openUI.setData(Uri.parse(createInternalLink(description)));
        return PendingIntent.getActivity(mMusicService, 100, openUI, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    private String createInternalLink(MediaDescriptionCompat description){
        // The description's media id is used as the section id, and the content id comes from the
        // metadata key "__UNFORMATTED_ID__".
        String sectionUniqueId = description.getMediaId();
        String contentUniqueId = mMetadata.getString("__UNFORMATTED_ID__");

        // Without both ids an empty string is returned, so the activity opens with no usable deep
        // link.
        if(TextUtils.isEmpty(sectionUniqueId) || TextUtils.isEmpty(contentUniqueId)){
            return "";
        }

        // Example: section "abc" and item "42" give the custom scheme followed by
        // "#!section=abc&item=42".
        return String.format(CommonConstants.DEEP_LINKING_CUSTOM_SCHEME+"#!section=%s&item=%s", sectionUniqueId, contentUniqueId);
    }

    private final MediaControllerCompat.Callback mCb = new MediaControllerCompat.Callback() {

        @Override
        public void onPlaybackStateChanged(@NonNull PlaybackStateCompat state) {

            mPlaybackState = state;
            // Stopped or no state takes the service out of foreground with false; every other
            // state rebuilds and re-posts the notification under the same id.
            if (state.getState() == PlaybackStateCompat.STATE_STOPPED ||
                    state.getState() == PlaybackStateCompat.STATE_NONE) {
                mMusicService.stopForegroundForMusicService(false);
            } else {

                Notification notification = createNotification();

                if (notification != null) {
                    mNotificationManager.notify(NOTIFICATION_ID, notification);
                }
            }
        }

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {

            mMetadata = metadata;
            Notification notification = createNotification();

            if (notification != null) {

                mNotificationManager.notify(NOTIFICATION_ID, notification);

            }
        }

        @Override
        public void onSessionDestroyed() {
            // When the session is destroyed, the controller is rebuilt from whatever token the
            // service now holds; a RemoteException leaves the old controller in place.
            super.onSessionDestroyed();
            try {
                updateSessionToken();
            } catch (RemoteException e) {

            }
        }
    };

    /**
     * Creates Notification object
     *
     * @return {@link Notification} object according to {MediaMetadataCompat mMetadata}
     * and {PlaybackStateCompat mPlaybackState}.
     */
    private Notification createNotification() {

        // Both values are needed to decide the buttons and the chronometer, so callers must cope
        // with a null result.
        if (mMetadata == null || mPlaybackState == null) {
            return null;
        }

        mSectionId = mMetadata.getString("__SECTION_ID__");
        mPlaylistId = mMetadata.getString("__PLAYLIST_ID__");
        // Appending an empty string turns a null section id into the text "null" before the
        // settings lookup.
        mIsLiveStream = Settings.getGbsettingsSectionsType(mSectionId + "") == SettingsConstants.ModuleType.LIVE;

        NotificationCompat.Builder notificationBuilder = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // The user-visible name of the channel.
            String name = "gb_media_channel";

            // The identifier for the channel.
            String id = "media_channel";

            String channelId =  createNotificationChannel(id, name);

            notificationBuilder = new NotificationCompat.Builder(mMusicService, channelId);

        } else {

            // Before Android O the channel id is ignored by the system, so no channel is created.
            notificationBuilder = new NotificationCompat.Builder(mMusicService, "media_channel");
        }

        MediaDescriptionCompat description = mMetadata.getDescription();

        Bitmap art;

        String artUrl = mMetadata.getString("__LARGE_THUMBNAIL__");

        // Art from the large-thumbnail URL is taken from the cache, falling back to the
        // audio-track icon; with no URL the app icon is used.
        if (artUrl != null && !artUrl.isEmpty()) {

            art = AlbumArtCache.getInstance().getBigImage(artUrl);

            if (art == null) {

                art = BitmapFactory.decodeResource(mMusicService.getResources(),
                                                   R.drawable.ic_audiotrack_white_24dp);
            }

        } else {

            art = BitmapFactory.decodeResource(mMusicService.getResources(),
                                               R.drawable.icon);

        }

        // Index of the play/pause button, the one shown in the compact view
        int playPauseActionIndex = 0;

        // If skip to previous action is enabled
        if ((mPlaybackState.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS) != 0) {

            notificationBuilder.addAction(R.drawable.ic_skip_previous_white_24dp,
                                          mMusicService.getString(R.string.label_previous), mPreviousIntent);

            // Example: when previous is allowed the buttons are previous, play/pause and maybe
            // next, so index 1 puts play/pause in the compact view; otherwise it is index 0.
            playPauseActionIndex = 1;
        }

        // Play or pause button, depending on the current state.
        addPlayPauseAction(notificationBuilder);

        // If skip to next action is enabled
        if ((mPlaybackState.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_NEXT) != 0) {
            notificationBuilder.addAction(R.drawable.ic_skip_next_white_24dp,
                                          mMusicService.getString(R.string.label_next), mNextIntent);
        }

        notificationBuilder.setColorized(true);

        final MediaStyle style = new MediaStyle();

        style.setShowActionsInCompactView(playPauseActionIndex)
                .setMediaSession(mSessionToken)
                // Add a cancel button
                .setShowCancelButton(true)
                .setCancelButtonIntent(createActionIntent());

        notificationBuilder.setStyle(style);
        notificationBuilder.setColor(mNotificationColor);
        notificationBuilder.setSmallIcon(R.drawable.ic_audiotrack_white_24dp);
        notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        notificationBuilder.setContentIntent(createContentIntent(description));
        notificationBuilder.setContentTitle(description.getTitle());
        notificationBuilder.setContentText(description.getSubtitle());

        notificationBuilder.setLargeIcon(art);

        if (!mIsLiveStream) {

            // May be switched off again by setNotificationPlaybackState when not playing.
            notificationBuilder.setUsesChronometer(true);
        }

        // Runs last so its timestamp, chronometer and ongoing settings override what was set
        // above.
        setNotificationPlaybackState(notificationBuilder);

        return notificationBuilder.build();
    }

    private PendingIntent createActionIntent(){

        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        intent.setPackage(mMusicService.getPackageName());
        // The extra is an ACTION_DOWN key event with KEYCODE_UNKNOWN, sent only to this app's
        // package, with request code 0 and no flags.
        intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN,
                                                             KeyEvent.KEYCODE_UNKNOWN));

        return PendingIntent.getBroadcast(mMusicService, 0, intent, 0);

    }

    /**
     * Play or pause action helper
     *
     * @param notificationBuilder {@link NotificationCompat.Builder} object
     *              that will be used to build the final notification
     */
    private void addPlayPauseAction(NotificationCompat.Builder notificationBuilder) {

        String label;
        int icon;
        PendingIntent intent;

        // Any state other than playing, including paused, buffering or stopped, shows the play
        // button.
        if (mPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING) {

            label = mMusicService.getString(R.string.label_pause);
            icon = mIsLiveStream ? R.drawable.ic_stop_white_24dp : R.drawable.ic_pause_white_24dp;
            // Live content shows a stop icon and sends the stop action, while the label still uses
            // the pause string.
            intent = mIsLiveStream ? mStopIntent : mPauseIntent;
        } else {

            label = mMusicService.getString(R.string.label_play);
            icon = R.drawable.ic_play_arrow_white_24dp;
            intent = mPlayIntent;
        }

        notificationBuilder.addAction(new NotificationCompat.Action(icon, label, intent));
    }

    /**
     * Notification and {@link MediaSessionCompat} playback state synchronization.
     *
     * @param notificationBuilder {@link NotificationCompat.Builder} object
     *              that will be used to build the final notification
     */
    private void setNotificationPlaybackState(NotificationCompat.Builder notificationBuilder) {

        // When the notification is not marked displayed, the service leaves foreground and the
        // timestamp and ongoing flag are left at their builder defaults.
        if (mPlaybackState == null || !mNotificationDisplayed) {

            mMusicService.stopForegroundForMusicService(false);
            return;
        }

        if (mPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING
                && mPlaybackState.getPosition() >= 0) {

            // Setting when to now minus the position makes the chronometer show elapsed time: at a
            // position of 30000 ms it starts at 0:30.
            notificationBuilder.setWhen(System.currentTimeMillis() - mPlaybackState.getPosition());
            notificationBuilder.setShowWhen(true);
            if (!mIsLiveStream) {

                notificationBuilder.setUsesChronometer(true);
            }


        } else {

            notificationBuilder.setWhen(0);
            notificationBuilder.setShowWhen(false);
            notificationBuilder.setUsesChronometer(false);
        }

        // The notification can be swiped away only when not playing, because ongoing is tied to
        // the playing state.
        notificationBuilder.setOngoing(
                mPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING);

    }

}
