/*
 * Stand-in for the Jitsi Meet SDK (a meeting renderer no machine here has): a conference event as
 * it travels in a local broadcast.
 */
package org.jitsi.meet.sdk;

import android.content.Intent;

import java.util.HashMap;

/**
 * Reads a conference event from a broadcast intent; unlike the Jitsi Meet SDK, only joined and
 * terminated types exist here.
 */
public class BroadcastEvent {

    private final Type type;
    private final HashMap<String, Object> data;

    @SuppressWarnings("unchecked")
    public BroadcastEvent(Intent intent) {
        this.type = Type.fromAction(intent.getAction());
        Object extra = intent.getSerializableExtra("data");
        this.data = extra instanceof HashMap ? (HashMap<String, Object>) extra : new HashMap<>();
    }

    public Type getType() {
        return type;
    }

    public HashMap<String, Object> getData() {
        return data;
    }

    public enum Type {
        CONFERENCE_JOINED("org.jitsi.meet.CONFERENCE_JOINED"),
        CONFERENCE_TERMINATED("org.jitsi.meet.CONFERENCE_TERMINATED");

        private final String action;

        Type(String action) {
            this.action = action;
        }

        public String getAction() {
            return action;
        }

        static Type fromAction(String action) {
            for (Type type : values()) {
                if (type.action.equals(action)) return type;
            }
            return null;
        }
    }
}
