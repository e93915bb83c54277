/*
 * One account's credentials and profile fields for the deposit server, as public fields, with a
 * check that the fields needed to send a request are present.
 */
package app.scan;

import android.text.TextUtils;

/**
 * One deposit account handed in by the host app: the member's credentials for the deposit server.
 */
public class AuthSession {
    public String requestor;
    public String session;
    public String routing;
    public String member;
    public String account;
    public String mac;
    public String profile;
    public String userName;
    public String userEmail;
    public String accountTitle;
    public int accountType;
    public long timestamp;

    /**
     * A session can be sent when it names its member and account and carries a session token.
     */
    public boolean isValid() {
        // TextUtils.isEmpty treats null and "" alike, so either value makes the session invalid.
        return !TextUtils.isEmpty(member) && !TextUtils.isEmpty(account) && !TextUtils.isEmpty(session);
    }
}
