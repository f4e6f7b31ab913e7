/*
 * Tells the realm framework which configuration interface and implementation class make up this
 * realm, and supplies the description text that TroposRealm also exposes as REALM_DESC.
 */
package com.tibco.ep.security.realm.tropos;

import com.tibco.ep.security.realm.ConfigManagedRealm;
import com.tibco.ep.security.realm.RealmConfig;
import com.tibco.ep.security.realm.RealmInfoProvider;

public final class TroposRealmInfoProvider implements RealmInfoProvider
{
    @Override
    public Class<? extends RealmConfig> getRealmConfigInterface()
    {
        return TroposRealmConfig.class;
    }

    @Override
    public Class<? extends ConfigManagedRealm> getRealmImplClass()
    {
        return TroposRealm.class;
    }

    public String getRealmDescription()
    {
        return TroposMessageBundle.TROPOS_REALM_DESC;
    }
}
