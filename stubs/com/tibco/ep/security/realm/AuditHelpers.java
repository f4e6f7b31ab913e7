/* Stand-in for the host security service's API, which this repository cannot have. */
package com.tibco.ep.security.realm;

import org.apache.shiro.authz.Permission;
import org.apache.shiro.subject.PrincipalCollection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AuditHelpers
{
    private static final Logger AUDIT_LOGGER = LoggerFactory.getLogger("audit");

    private AuditHelpers()
    {
    }

    public static void auditAuthorizationFailure(String realmName, PrincipalCollection principals, Permission permission)
    {
        AUDIT_LOGGER.info("realm {}: principal {} denied permission {}", realmName,
                principals == null ? null : principals.getPrimaryPrincipal(), permission);
    }
}
