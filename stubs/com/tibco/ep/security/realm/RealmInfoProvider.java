/* Stand-in for the host security service's API, which this repository cannot have. */
package com.tibco.ep.security.realm;

/** Found by the host through java.util.ServiceLoader; tells it how to create a realm. */
public interface RealmInfoProvider
{
    Class<? extends RealmConfig> getRealmConfigInterface();

    Class<? extends ConfigManagedRealm> getRealmImplClass();

    String getRealmDescription();
}
