/* Stand-in for the host security service's API, which this repository cannot have. */
package com.tibco.ep.security.realm;

import org.apache.shiro.authc.UsernamePasswordToken;

/** A token for a user whose identity was proven elsewhere: a username and a host, no password. */
public class PreauthenticatedToken extends UsernamePasswordToken
{
    private static final long serialVersionUID = 1L;

    public PreauthenticatedToken(String username, String host)
    {
        super(username, (char[]) null, host);
    }
}
