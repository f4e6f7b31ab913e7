package com.tibco.ep.security.realm.tropos;

import com.tibco.ep.security.realm.FallbackUsingRealmConfig;

/**
 * Configuration for creating a Tropos authentication realm.
 * <p>
 * An instance of the actual realm is instantiated from the TROPOS realm implementation class.
 */
public interface TroposRealmConfig extends FallbackUsingRealmConfig
{
    /**
     * Expected JWT audience (aud) claim. Audience is not validated if null.
     *
     * @return expected JWT audience
     *
     * @advanced
     */
    String getJWTAudience();

    /**
     * How long to wait before refreshing cached JWT verification keys from JSON Web Key Set (JWKS) URL.
     *
     * @return lookup cache timeout in seconds
     * @advanced
     */
    int getJWTVerificationJWKSCacheTimeoutSeconds();

    /**
     * JWT verification JWKS URL.
     *
     * @return JWKS URL to get JWT verification keys from
     * @advanced
     */
    String getJWTVerificationJWKSURL();

    /**
     * JWT claim to use as Shiro principal identity.
     *
     * @return identity attribute
     *
     *@advanced
     */
    String getIdentityAttributeName();

}
