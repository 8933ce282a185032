package org.melmevio.muleservices;

import java.io.Serializable;

/**
 * The payload of SignonService: the user name and password to sign on with.
 */
public class SignonInputData implements Serializable {
    private static final long serialVersionUID = 1L;

    private String _stUsername = null;
    private String _stPassword = null;

    public String getUsername() {
        return _stUsername;
    }

    public void setUsername(String stUsername) {
        _stUsername = stUsername;
    }

    public String getPassword() {
        return _stPassword;
    }

    public void setPassword(String stPassword) {
        _stPassword = stPassword;
    }
}
