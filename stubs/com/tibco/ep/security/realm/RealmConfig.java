/* Stand-in for the host security service's API, which this repository cannot have. */
package com.tibco.ep.security.realm;

public interface RealmConfig
{
    String getName();
}
