/*
 * JWT-bearing requests are authenticated in two steps: the realm's validateJWT turns the token
 * into a principal, then a Shiro login with a password-less PreauthenticatedToken makes that
 * principal the request's subject. Shiro calls isAccessAllowed first and onAccessDenied only when
 * it returns false. A bearer header therefore always reaches onAccessDenied. Requests without a
 * bearer header and without an authenticated subject are passed whole to the fallback filter.
 */
package com.tibco.ep.security.realm.tropos;

import com.tibco.ep.security.SecurityRuntimeException;
import com.tibco.ep.security.realm.PreauthenticatedToken;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.web.filter.authc.AuthenticationFilter;
import org.apache.shiro.web.util.WebUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Authenticates requests that carry "Authorization: Bearer JWT" through the Tropos realm, and hands
 * every other request to the fallback realm's own filter.
 */
class TroposAuthenticationFilter extends AuthenticationFilter
{
    /**
     * The match is case-sensitive and needs the space, so "bearer x" or a bare "Bearer" is handed
     * to the fallback filter.
     */
    private static final String BEARER_PREFIX = "Bearer ";

    private static Logger DEBUG_LOGGER = LoggerFactory.getLogger(TroposAuthenticationFilter.class);

    private final TroposRealm realm;

    private final AuthenticationFilter fallbackFilter;

    TroposAuthenticationFilter(TroposRealm realm, AuthenticationFilter fallbackFilter)
    {
        this.realm = realm;
        this.fallbackFilter = fallbackFilter;
    }

    /**
     * A request with a JWT is always validated, so that its roles are cached anew, even when its
     * subject is already authenticated.
     */
    @Override
    protected boolean isAccessAllowed(ServletRequest request, ServletResponse response, Object mappedValue)
    {
        // Without a bearer header this defers to Shiro's check that the subject is already
        // authenticated.
        return getBearerToken(request) == null && super.isAccessAllowed(request, response, mappedValue);
    }

    @Override
    protected boolean onAccessDenied(ServletRequest request, ServletResponse response) throws Exception
    {
        final String jwt = getBearerToken(request);
        if (jwt == null)
        {
            // The fallback's onPreHandle runs its own access check and denial handling, and its
            // answer decides whether the chain goes on.
            return this.fallbackFilter.onPreHandle(request, response, null);
        }
        try
        {
            // Invalid tokens throw SecurityRuntimeException here, before any login.
            final String principal = this.realm.validateJWT(jwt);
            // The remote host travels in the token so the realm can apply its trusted-host check
            // during login.
            getSubject(request, response).login(new PreauthenticatedToken(principal, request.getRemoteHost()));
            return true;
        }
        catch (SecurityRuntimeException | AuthenticationException e)
        {
            DEBUG_LOGGER.debug("JWT authentication failed: {}", e.getMessage());
            // Only the status is set; false stops the chain, so the client gets a 401 with
            // whatever body the container writes.
            WebUtils.toHttp(response).setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            return false;
        }
    }

    private static String getBearerToken(ServletRequest request)
    {
        final String authorization = WebUtils.toHttp(request).getHeader("Authorization");
        // Surrounding whitespace is trimmed, so "Bearer   " yields "" rather than null and is
        // still treated as a bearer request.
        return authorization != null && authorization.startsWith(BEARER_PREFIX)
                ? authorization.substring(BEARER_PREFIX.length()).trim() : null;
    }
}
