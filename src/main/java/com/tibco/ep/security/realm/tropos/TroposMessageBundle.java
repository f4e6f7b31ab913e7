package com.tibco.ep.security.realm.tropos;

/**
 * Message texts of the Tropos realm, in MessageFormat form where they take arguments.
 */
final class TroposMessageBundle
{
    static final String TROPOS_REALM_DESC = "Authenticates requests that carry a JSON Web Token and authorizes them from its rolX roles; "
            + "hands other requests and users to a fallback realm";

    static final String TROPOS_REALM_JWT_MISSING_CLAIM = "JWT has no \"{0}\" claim";

    static final String TROPOS_REALM_JWT_INVALID = "invalid JWT";

    static final String TROPOS_REALM_JWKS_INVALID = "cannot read JSON Web Key Set from {0}";

    private TroposMessageBundle()
    {
    }
}
