/* Stand-in for the host security service's API, which this repository cannot have. */
package com.tibco.ep.security;

/** Message texts of the host's security service, in MessageFormat form. */
public final class SecurityMessageBundle
{
    public static final String SECURITY_NULL_VALUE = "{0} must not be null";
    public static final String REALM_WRONG_CONFIG_TYPE = "expected realm configuration of type {0}, got {1}";
    public static final String REALM_INVALID_CREDENTIALS = "invalid credentials";
    public static final String REALM_PERMISSION_DENIED = "permission denied";

    private SecurityMessageBundle()
    {
    }
}
