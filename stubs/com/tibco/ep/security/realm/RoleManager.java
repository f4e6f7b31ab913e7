/* Stand-in for the host security service's API, which this repository cannot have. */
package com.tibco.ep.security.realm;

import java.util.Map;
import java.util.Set;

import org.apache.shiro.authz.Permission;
import org.apache.shiro.authz.permission.WildcardPermissionResolver;
import org.apache.shiro.util.PermissionUtils;

/** The host's role definitions: each role names its permissions, such as "stream:read, stream:write". */
public class RoleManager
{
    private final Map<String, String> roleDefinitions;

    public RoleManager(Map<String, String> roleDefinitions)
    {
        this.roleDefinitions = roleDefinitions;
    }

    /** The role's permissions, or null for a role that is not defined. */
    public Set<Permission> getPermissionsForRole(String role)
    {
        final String definition = roleDefinitions.get(role);
        return definition == null ? null
                : PermissionUtils.resolveDelimitedPermissions(definition, new WildcardPermissionResolver());
    }
}
