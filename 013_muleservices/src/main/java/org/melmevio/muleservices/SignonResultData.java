package org.melmevio.muleservices;

import java.io.Serializable;

/**
 * The reply of SignonService: a security token ("-1" when the sign-on is refused) and a message.
 */
public class SignonResultData implements Serializable {
    private static final long serialVersionUID = 1L;

    private String _stSecurityToken = null;
    private String _stMessage = null;

    public String getSecurityToken() {
        return _stSecurityToken;
    }

    public void setSecurityToken(String stSecurityToken) {
        _stSecurityToken = stSecurityToken;
    }

    public String getMessage() {
        return _stMessage;
    }

    public void setMessage(String stMessage) {
        _stMessage = stMessage;
    }
}
