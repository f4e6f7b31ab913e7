/* Stand-in for the host security service's API, which this repository cannot have. */
package com.tibco.ep.security.realm;

import org.apache.shiro.realm.AuthorizingRealm;

public interface FallbackUsingRealmConfig extends RealmConfig
{
    boolean isRequireTrustedHostMembership();

    /** The realm that authenticates and authorizes what this realm does not handle itself. */
    AuthorizingRealm getFallbackAuthenticationRealm();
}
