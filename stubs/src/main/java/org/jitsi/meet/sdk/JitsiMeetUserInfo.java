/*
 * Stand-in for the Jitsi Meet SDK (a meeting renderer no machine here has): the user shown in a
 * conference.
 */
package org.jitsi.meet.sdk;

import java.io.Serializable;
import java.net.URL;

public class JitsiMeetUserInfo implements Serializable {

    private String displayName;
    private String email;
    private URL avatar;

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setAvatar(URL avatar) {
        this.avatar = avatar;
    }
}
