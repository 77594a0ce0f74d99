/*
 * Stand-in for Android's media session service, which Robolectric, the host here, lacks: it carries
 * nothing between a MediaSession and the MediaControllers made from its token. These shadows find a
 * session by its token, hand its metadata and playback state to those controllers, and dispatch their
 * transport controls to the session's callback, as the system service does on a device.
 */
package com.obvizo.v2.stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Context;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager.RemoteUserInfo;
import android.media.session.PlaybackState;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaSessionServiceStub {

    /**
     * Sessions enter this map only when they set a callback, and they leave it only in reset, so a
     * released session is still found and still receives dispatches; on a device, a released
     * session's controllers no longer reach it.
     */
    private static final Map<MediaSession.Token, MediaSession> sSessions = new HashMap<>();

    @Implements(MediaSession.class)
    public static class Session extends ShadowMediaSession {

        @RealObject
        private MediaSession mSession;
        private final List<MediaController> mControllers = new ArrayList<>();

        @Implementation
        protected void setCallback(MediaSession.Callback callback, Handler handler) {
            sSessions.put(mSession.getSessionToken(), mSession);
            reflector(SessionReflector.class, mSession).setCallback(callback, handler);
        }

        @Implementation
        protected void setMetadata(MediaMetadata metadata) {
            for (MediaController controller : mControllers) {
                ShadowMediaController shadow = Shadow.extract(controller);
                shadow.setMetadata(metadata);
                shadow.executeOnMetadataChanged(metadata);
            }
        }

        @Implementation
        protected void setPlaybackState(PlaybackState state) {
            for (MediaController controller : mControllers) {
                ShadowMediaController shadow = Shadow.extract(controller);
                shadow.setPlaybackState(state);
                shadow.executeOnPlaybackStateChanged(state);
            }
        }

        @Resetter
        public static void reset() {
            ShadowMediaSession.reset();
            sSessions.clear();
        }
    }

    @Implements(MediaController.class)
    public static class Controller extends ShadowMediaController {

        @RealObject
        private MediaController mController;

        @Implementation
        @Override
        protected void __constructor__(Context context, MediaSession.Token token) {
            super.__constructor__(context, token);
            MediaSession session = sSessions.get(token);
            // A session makes its own controller before it sets its callback; that one gets nothing.
            if (session == null) {
                return;
            }
            Session sessionShadow = Shadow.extract(session);
            sessionShadow.mControllers.add(mController);
            Controls controls = Shadow.extract(mController.getTransportControls());
            controls.mSession = reflector(SessionReflector.class, session);
        }
    }

    /**
     * Only these six controls are passed to the session's callback by this stub; on a device every
     * TransportControls call, such as play or seekTo, reaches the session.
     */
    @Implements(MediaController.TransportControls.class)
    public static class Controls {

        private SessionReflector mSession;

        @Implementation
        protected void pause() {
            mSession.dispatchPause(caller());
        }

        @Implementation
        protected void stop() {
            mSession.dispatchStop(caller());
        }

        @Implementation
        protected void skipToNext() {
            mSession.dispatchNext(caller());
        }

        @Implementation
        protected void skipToPrevious() {
            mSession.dispatchPrevious(caller());
        }

        @Implementation
        protected void playFromMediaId(String mediaId, Bundle extras) {
            mSession.dispatchPlayFromMediaId(caller(), mediaId, extras);
        }

        @Implementation
        protected void sendCustomAction(String action, Bundle args) {
            mSession.dispatchCustomAction(caller(), action, args);
        }

        private static RemoteUserInfo caller() {
            return new RemoteUserInfo(RuntimeEnvironment.getApplication().getPackageName(),
                                      Process.myPid(), Process.myUid());
        }
    }

    @ForType(MediaSession.class)
    interface SessionReflector {

        @Direct
        void setCallback(MediaSession.Callback callback, Handler handler);

        void dispatchPause(RemoteUserInfo caller);

        void dispatchStop(RemoteUserInfo caller);

        void dispatchNext(RemoteUserInfo caller);

        void dispatchPrevious(RemoteUserInfo caller);

        void dispatchPlayFromMediaId(RemoteUserInfo caller, String mediaId, Bundle extras);

        void dispatchCustomAction(RemoteUserInfo caller, String action, Bundle args);
    }
}
