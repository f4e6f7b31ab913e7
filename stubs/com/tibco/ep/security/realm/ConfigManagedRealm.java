/* Stand-in for the host security service's API, which this repository cannot have. */
package com.tibco.ep.security.realm;

import com.tibco.ep.security.comm.SecureCommunicationServerConfig;
import com.tibco.ep.security.trustedhosts.TrustedHostsManager;

import org.apache.shiro.web.filter.authc.AuthenticationFilter;

/** A realm that the host creates, configures and mounts with its authentication filter. */
public interface ConfigManagedRealm
{
    void init(RealmConfig realmConfig, TrustedHostsManager trustedHostsManager, RoleManager roleManager);

    void update(RealmConfig realmConfig);

    void deinit(RealmConfig realmConfig);

    AuthenticationFilter getFilter(SecureCommunicationServerConfig secureCommunicationConfig);
}
