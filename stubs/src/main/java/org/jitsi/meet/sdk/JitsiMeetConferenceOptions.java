/*
 * Stand-in for the Jitsi Meet SDK (a meeting renderer no machine here has): the options of a
 * conference, kept as given.
 */
package org.jitsi.meet.sdk;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class JitsiMeetConferenceOptions implements Serializable {

    private String room;
    private String subject;
    private String token;
    private JitsiMeetUserInfo userInfo;
    private boolean audioMuted;
    private boolean videoMuted;
    private final HashMap<String, Boolean> featureFlags = new HashMap<>();

    public String getRoom() {
        return room;
    }

    public String getToken() {
        return token;
    }

    public boolean isAudioMuted() {
        return audioMuted;
    }

    public boolean isVideoMuted() {
        return videoMuted;
    }

    public Map<String, Boolean> getFeatureFlags() {
        return featureFlags;
    }

    public static class Builder {

        private final JitsiMeetConferenceOptions options = new JitsiMeetConferenceOptions();

        public Builder setRoom(String room) {
            options.room = room;
            return this;
        }

        public Builder setSubject(String subject) {
            options.subject = subject;
            return this;
        }

        public Builder setToken(String token) {
            options.token = token;
            return this;
        }

        public Builder setUserInfo(JitsiMeetUserInfo userInfo) {
            options.userInfo = userInfo;
            return this;
        }

        public Builder setAudioMuted(boolean muted) {
            options.audioMuted = muted;
            return this;
        }

        public Builder setVideoMuted(boolean muted) {
            options.videoMuted = muted;
            return this;
        }

        public Builder setFeatureFlag(String flag, boolean value) {
            options.featureFlags.put(flag, value);
            return this;
        }

        /**
         * Hands back the builder's one instance, so later setter calls still change it; the Jitsi
         * Meet SDK's build copies the values into a new options object.
         */
        public JitsiMeetConferenceOptions build() {
            return options;
        }
    }
}
