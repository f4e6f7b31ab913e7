/* Stand-in for the host security service's API, which this repository cannot have. */
package com.tibco.ep.security.realm;

import com.tibco.ep.security.trustedhosts.TrustedHostsManager;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.credential.AllowAllCredentialsMatcher;
import org.apache.shiro.realm.AuthorizingRealm;

/**
 * A realm that hands authentication to a fallback realm. The fallback realm checks the
 * credentials, so this realm accepts the info it returns as it is.
 */
public abstract class FallbackUsingRealm extends AuthorizingRealm
{
    private TrustedHostsManager trustedHostsManager;

    private boolean requireTrustedHostMembership;

    private AuthorizingRealm fallbackAuthenticationRealm;

    protected FallbackUsingRealm()
    {
        super(new AllowAllCredentialsMatcher());
    }

    @Override
    protected AuthenticationInfo doGetAuthenticationInfo(AuthenticationToken token) throws AuthenticationException
    {
        return fallbackAuthenticationRealm.getAuthenticationInfo(token);
    }

    public TrustedHostsManager getTrustedHostsManager()
    {
        return trustedHostsManager;
    }

    public void setTrustedHostsManager(TrustedHostsManager trustedHostsManager)
    {
        this.trustedHostsManager = trustedHostsManager;
    }

    public boolean isRequireTrustedHostMembership()
    {
        return requireTrustedHostMembership;
    }

    public void setRequireTrustedHostMembership(boolean requireTrustedHostMembership)
    {
        this.requireTrustedHostMembership = requireTrustedHostMembership;
    }

    public AuthorizingRealm getFallbackAuthenticationRealm()
    {
        return fallbackAuthenticationRealm;
    }

    public void setFallbackAuthenticationRealm(AuthorizingRealm fallbackAuthenticationRealm)
    {
        this.fallbackAuthenticationRealm = fallbackAuthenticationRealm;
    }
}
