/* Stand-in for the host security service's API, which this repository cannot have. */
package com.tibco.ep.security.trustedhosts;

import java.util.Collection;

import org.apache.shiro.authc.UsernamePasswordToken;

/** Decides whether a login's host may use a realm. */
public class TrustedHostsManager
{
    public enum TrustStatus
    {
        TRUSTED, UNTRUSTED, REJECTED
    }

    private final Collection<String> trustedHosts;

    public TrustedHostsManager(Collection<String> trustedHosts)
    {
        this.trustedHosts = trustedHosts;
    }

    /**
     * TRUSTED when the token's host is a trusted host, else REJECTED when membership is required,
     * else UNTRUSTED. The two middle flags are the host's own and are not used here.
     */
    public TrustStatus checkTrustStatus(boolean requireTrustedHostMembership, boolean unused1, boolean unused2,
            UsernamePasswordToken token, String realmName)
    {
        if (trustedHosts.contains(token.getHost()))
        {
            return TrustStatus.TRUSTED;
        }
        return requireTrustedHostMembership ? TrustStatus.REJECTED : TrustStatus.UNTRUSTED;
    }
}
