/*
 * Authenticates and authorizes Shiro subjects from signed JSON Web Tokens and hands anything it
 * cannot decide to a fallback realm. init turns the TroposRealmConfig into a jose4j JwtConsumer,
 * backed by either an HTTPS JWKS resolver or a JWKS document loaded on first use, and installs a
 * role-to-permission resolver backed by the RoleManager. validateJWT verifies a token, takes the
 * principal from the configured identity claim and records the rolX roles in cachedRoles.
 * doGetAuthenticationInfo and every authorization override read that map, so a principal gets
 * JWT-based treatment only after validateJWT has run for it. The other principals are delegated to
 * the fallback realm, and all shared fields are read and written under the realm's own monitor.
 */
package com.tibco.ep.security.realm.tropos;

import com.tibco.ep.security.SecurityMessageBundle;
import com.tibco.ep.security.SecurityRuntimeException;
import com.tibco.ep.security.comm.SecureCommunicationServerConfig;
import com.tibco.ep.security.realm.AuditHelpers;
import com.tibco.ep.security.realm.ConfigManagedRealm;
import com.tibco.ep.security.realm.FallbackUsingRealm;
import com.tibco.ep.security.realm.PreauthenticatedToken;
import com.tibco.ep.security.realm.RealmConfig;
import com.tibco.ep.security.realm.RoleManager;
import com.tibco.ep.security.trustedhosts.TrustedHostsManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.security.Key;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.SimpleAuthenticationInfo;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.authz.AuthorizationException;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.authz.Permission;
import org.apache.shiro.authz.SimpleAuthorizationInfo;
import org.apache.shiro.authz.UnauthorizedException;
import org.apache.shiro.authz.permission.RolePermissionResolver;
import org.apache.shiro.subject.PrincipalCollection;
import org.apache.shiro.web.filter.authc.AuthenticationFilter;
import org.jose4j.jwa.AlgorithmConstraints;
import org.jose4j.jwk.HttpsJwks;
import org.jose4j.jwk.JsonWebKeySet;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.MalformedClaimException;
import org.jose4j.jwt.consumer.InvalidJwtException;
import org.jose4j.jwt.consumer.JwtConsumer;
import org.jose4j.jwt.consumer.JwtConsumerBuilder;
import org.jose4j.jwt.consumer.JwtContext;
import org.jose4j.jwt.consumer.Validator;
import org.jose4j.jwx.JsonWebStructure;
import org.jose4j.keys.resolvers.HttpsJwksVerificationKeyResolver;
import org.jose4j.keys.resolvers.JwksVerificationKeyResolver;
import org.jose4j.keys.resolvers.VerificationKeyResolver;
import org.jose4j.lang.JoseException;
import org.jose4j.lang.UnresolvableKeyException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Realm implementation that authenticates and authorizes access based on JSON Web Tokens
 * from Tropos service
 * using the rolX claim for supplied TSC roles
 * 
 */
/**
 * @advanced
 */
public class TroposRealm extends FallbackUsingRealm implements ConfigManagedRealm
{
    /**
     * Used by SecurityServiceImpl to construct GUI description.
     */
    public static final String REALM_DESC = TroposMessageBundle.TROPOS_REALM_DESC;

    /**
     * JWT 'none' signature algorithm that we explicitly reject for security.
     */
    private static final String ALG_NONE = "none";

    /**
     * JWT header that indicates key ID to use to validate JWT.
     */
    private static final String CLAIM_KID = "kid";

    /**
     * Expected JWT claim denoting the issuer of this JWT
     */
    private static final String JWT_ISSUER = "TCC_IdM";

    /**
     * JWT claim that indicates the TSC roles of the principal that the JWT was issued for.
     */
    private static final String TSC_ROLE_CLAIM = "rolX";

    /**
     * Carries the debug and trace output for initialization, token validation, role caching and
     * fallback delegation.
     */
    private static Logger DEBUG_LOGGER = LoggerFactory.getLogger(TroposRealm.class);

    /**
     * JWKS URL to get JWT verification keys from.
     */
    private String jwtVerificationJWKSURL;

    /**
     * JWKS lookup cache timeout in seconds
     */
    private int jwtVerificationJWKSCacheTimeoutSeconds;

    /**
     * Expected audience in JWTs that are authorized to use this application.
     */
    private String jwtAudience;

    /**
     * Claim name to use as identity from supplied JWT
     */
    private String identityAttributeName;

    /**
     * JWT consumer used to validate and process supplied JWTs. Thread safe.
     */
    private JwtConsumer jwtVerificationConsumer;

    /**
     * Cached authorization info keyed by principal name.
     */
    private final Map<String, SimpleAuthorizationInfo> cachedRoles = new HashMap<String, SimpleAuthorizationInfo>();

    /**
     * Role manager given to init, kept so that update can pass it on.
     */
    private RoleManager roleManager;

    /**
     * Copies every setting into fields and builds the consumer while holding the realm lock.
     * update calls it again with the stored role manager. super.init() comes last, so the
     * superclass starts only after the name, resolvers and fallback realm are in place.
     */
    @Override
    public void init(RealmConfig realmConfig, TrustedHostsManager trustedHostsManager, RoleManager roleManager) // should we check roles are also defined?
    {
        // These asserts run only when assertions are enabled. Without them, a config of the wrong
        // type fails at the cast below with a ClassCastException.
        assert realmConfig != null : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "realmConfig");
        assert trustedHostsManager != null : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE,
                "trustedHostsManager");
        assert realmConfig instanceof TroposRealmConfig : MessageFormat.format(SecurityMessageBundle.REALM_WRONG_CONFIG_TYPE,
                TroposRealmConfig.class.getName(),
                realmConfig.getClass().getName());

        final TroposRealmConfig troposRealmConfig = (TroposRealmConfig) realmConfig;
        DEBUG_LOGGER.debug("initializing Tropos realm {}", realmConfig.getName());

        synchronized (this)
        {
            // The name is set first because getName() becomes the realm name in authentication
            // info and is the key that doGetAuthorizationInfo passes to fromRealm.
            setName(realmConfig.getName());
            // Kept only so update can call init again. The resolver below captures the roleManager
            // parameter, which shadows this field, but update passes this field back in, so both
            // are the same object.
            this.roleManager = roleManager;
            setTrustedHostsManager(trustedHostsManager);
            setRequireTrustedHostMembership(troposRealmConfig.isRequireTrustedHostMembership());
            setFallbackAuthenticationRealm(troposRealmConfig.getFallbackAuthenticationRealm());
            this.identityAttributeName = troposRealmConfig.getIdentityAttributeName();
            this.jwtAudience = troposRealmConfig.getJWTAudience();
            // JWKS lookup parameters for JWT verification
            this.jwtVerificationJWKSURL = troposRealmConfig.getJWTVerificationJWKSURL();
            // The cache timeout is applied only on the HTTP/S branch. The local resolver loads its
            // key set once and never refreshes it.
            this.jwtVerificationJWKSCacheTimeoutSeconds = troposRealmConfig.getJWTVerificationJWKSCacheTimeoutSeconds();
            final VerificationKeyResolver keyResolver;
            // The prefix test matches both http and https URLs. Any other scheme, such as a file:
            // URI, goes to ExternalVerificationKeyResolver, which opens it through URI.toURL.
            if (this.jwtVerificationJWKSURL.startsWith("http"))
            {
                // We support resolving keys locally or via HTTP/S. Use built-in resolver for HTTP/S lookups.
                final HttpsJwks jwks = new HttpsJwks(this.jwtVerificationJWKSURL);
                DEBUG_LOGGER.trace("using Jose4J JWKS resolver for HTTP/S JWKS URL {}, cache timeout {} seconds", this.jwtVerificationJWKSURL, this.jwtVerificationJWKSCacheTimeoutSeconds);
                // jose4j treats this value as seconds and refetches the key set after it expires.
                jwks.setDefaultCacheDuration(this.jwtVerificationJWKSCacheTimeoutSeconds);
                keyResolver = new HttpsJwksVerificationKeyResolver(jwks);
            }
            else
            {
                DEBUG_LOGGER.trace("using internal JWKS resolver for non HTTP/S JWKS URL {}", this.jwtVerificationJWKSURL);
                // The local key set is read lazily on the first resolveKey call, so a bad URL or
                // JWKS content shows up at the first token validation, not here.
                keyResolver = new ExternalVerificationKeyResolver(this.jwtVerificationJWKSURL);
            }
            // Create JWT consumer for validating supplied JWTs.
            final JwtConsumerBuilder builder = new JwtConsumerBuilder().registerValidator(new Validator() {
                // Returning a non-null string makes jose4j fail processing with that message,
                // which surfaces as InvalidJwtException in validateJWT. Returning null accepts the
                // token.
                public String validate(JwtContext ctx) {
                    // The kid header is read from the outermost JOSE object and must be present
                    // before the claims are even checked.
                    if (ctx.getJoseObjects().size() > 0 && ((JsonWebSignature) ctx.getJoseObjects().get(0)).getHeader(CLAIM_KID) == null) {
                        return MessageFormat.format(TroposMessageBundle.TROPOS_REALM_JWT_MISSING_CLAIM, CLAIM_KID);
                    } else if (!ctx.getJwtClaims().hasClaim(identityAttributeName)) {
                        return MessageFormat.format(TroposMessageBundle.TROPOS_REALM_JWT_MISSING_CLAIM, identityAttributeName);
                    } else {
                        return null;
                    }
                }
            }).setJwsAlgorithmConstraints(AlgorithmConstraints.ConstraintType.BLACKLIST, ALG_NONE).setSkipVerificationKeyResolutionOnNone().setRequireExpirationTime().setRequireSubject().setExpectedIssuer(JWT_ISSUER).setVerificationKeyResolver(keyResolver);
            // The value tested comes straight from the config, but it is the same one just stored
            // in jwtAudience.
            if (troposRealmConfig.getJWTAudience() != null)
            {
                builder.setExpectedAudience(this.jwtAudience);
            }
            else
            {
                // Without this call, jose4j's default audience validation would reject tokens that
                // carry an aud claim while no expected audience is set.
                builder.setSkipDefaultAudienceValidation();
            }
            // The built consumer rejects the none algorithm, requires exp and sub claims, requires
            // the issuer to be TCC_IdM and resolves keys through keyResolver. It also runs the
            // validator above.
            this.jwtVerificationConsumer = builder.build();

            // Allow the role manager to be used when Tropos issue roles
            setRolePermissionResolver(new RolePermissionResolver()
            {
                @Override
                public Collection<Permission> resolvePermissionsInRole(String name)
                {
                    // A null permission set from the role manager becomes an empty list, so an
                    // unknown role grants nothing instead of returning null to Shiro.
                    final Set<Permission> perms = roleManager.getPermissionsForRole(name);
                    return perms == null ? Collections.<Permission> emptyList() : perms;
                }
            });
            // All done. Initialize the superclass.
            super.init();
        }
        DEBUG_LOGGER.debug("initialized Tropos realm {}", getName());
    }

    /**
     * Reinitializes under the lock, so callers never observe a mix of old and new settings. Cached
     * roles and the role manager are kept across the update.
     */
    @Override
    public void update(RealmConfig realmConfig)
    {
        // deinit only re-checks its argument, so an update amounts to running init again with the
        // new config, the existing trusted hosts manager and the stored role manager.
        assert realmConfig != null : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "realmConfig");
        DEBUG_LOGGER.debug("updating Tropos realm {}", getName());
        // init takes the same monitor again. Java monitors are reentrant, so holding the lock
        // across both steps stops other threads from seeing half-applied settings.
        synchronized (this)
        {
            // Shut down realm first then restart with new config.
            deinit(realmConfig);
            init(realmConfig, getTrustedHostsManager(), this.roleManager);
        }
        DEBUG_LOGGER.debug("updated Tropos realm {}", getName());
    }

    @Override
    public void deinit(RealmConfig realmConfig)
    {
        assert realmConfig != null : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "realmConfig");
        // Nothing to do
    }

    // configure authentication filter associated with this realm
    @Override
    public AuthenticationFilter getFilter(SecureCommunicationServerConfig secureCommunicationConfig)
    {
        // The assert runs only when assertions are enabled. Otherwise the cast below is the first
        // thing to fail if the fallback is not a ConfigManagedRealm.
        assert getFallbackAuthenticationRealm() instanceof ConfigManagedRealm : String.format(
                "FallbackAuthenticationRealm %s is not a instance of %s", getFallbackAuthenticationRealm().getName(),
                ConfigManagedRealm.class.getName());
        synchronized (this)
        {
            // The fallback realm's filter is requested with a null config and wrapped together
            // with this realm in a TroposAuthenticationFilter.
            return new TroposAuthenticationFilter(this, ((ConfigManagedRealm) getFallbackAuthenticationRealm()).getFilter(null));
        }
    }

    /**
     * Attempt to validate a supplied JWT
     * 
     * @param jwtString
     *            Serialized JWT to validate
     * @return Shiro principal (i.e. username) if JWT is valid and contains expected claims and not expired etc
     * @throws SecurityRuntimeException
     *             if JWT is invalid (i.e. not present, wrong signature, wrong issuer/audience etc, expired)
     */
    String validateJWT(String jwtString) throws SecurityRuntimeException
    {
        // Validation and the update to the role cache happen under one lock. A reader in
        // doGetAuthorizationInfo therefore never sees a role set that has been cleared but not yet
        // refilled.
        synchronized (this)
        {
            final JwtClaims jwtClaims;
            try
            {
                // processToClaims checks the signature through the key resolver and the builder
                // constraints, then runs the validator. Any failure arrives here as
                // InvalidJwtException and is rethrown as SecurityRuntimeException.
                jwtClaims = this.jwtVerificationConsumer.processToClaims(jwtString);
            }
            catch (InvalidJwtException e)
            {
                throw new SecurityRuntimeException(TroposMessageBundle.TROPOS_REALM_JWT_INVALID, e);
            }
            final String shiroPrincipal = jwtClaims.getClaimValueAsString(this.identityAttributeName);
            // The validator registered in init already rejected tokens without this claim, so a
            // null here is not expected.
            assert shiroPrincipal != null : MessageFormat.format(
                    TroposMessageBundle.TROPOS_REALM_JWT_MISSING_CLAIM,
                    this.identityAttributeName);
            // JWT passed verification. Process rolX claim to see if there's any authorization information we need to cache
            List<String> tscRoles = null;
            try
            {
                // Returns null when rolX is absent and throws MalformedClaimException when it is
                // not a list of strings. For example, "rolX": "admin" as a plain string is logged
                // and ignored, and the principal is still returned.
                tscRoles = jwtClaims.getStringListClaimValue(TSC_ROLE_CLAIM);
            }
            catch (MalformedClaimException e)
            {
                DEBUG_LOGGER.debug("found TSC roles in JWT \"{}\" claim, but type is not String[], ignoring claim", TSC_ROLE_CLAIM);
            }
            // When the claim is missing, malformed or empty, any entry already cached for this
            // principal is left as it is.
            if (tscRoles != null && tscRoles.size() > 0)
            {
                // An existing entry is refilled in place rather than replaced, so whoever already
                // holds this SimpleAuthorizationInfo sees the new roles. Entries are only created
                // here with at least one role added, so getRoles() on an existing entry is
                // non-null.
                SimpleAuthorizationInfo info = this.cachedRoles.get(shiroPrincipal);
                if (info == null)
                {
                    info = new SimpleAuthorizationInfo();
                    this.cachedRoles.put(shiroPrincipal, info);
                }
                else
                {
                    // Clear previous roles now.
                    info.getRoles().clear();
                }
                // The roles go into a set, so duplicates collapse. For example, a token with
                // ["a","b"] followed by one with ["b","b"] leaves exactly {"b"}.
                for (String tscRole : tscRoles)
                {
                    DEBUG_LOGGER.trace("adding TSC role \"{}\" to Shiro principal \"{}\"", tscRole, shiroPrincipal);
                    info.addRole(tscRole);
                }
            }
            else
            {
                DEBUG_LOGGER.trace("incoming JWT does not contain any TSC roles in \"{}\" claim", TSC_ROLE_CLAIM);
            }
            return shiroPrincipal;
        }
    }

    @Override
    protected AuthenticationInfo doGetAuthenticationInfo(AuthenticationToken token) throws AuthenticationException
    {
        // The membership test and the cache lookup run under the same lock that validateJWT uses
        // to fill the cache.
        synchronized (this)
        {
            if (!supports(token))
            {
                DEBUG_LOGGER.debug("authentication info fetch failure, unsupported authentication token type {}",
                        token.getClass().getName());
                throw new AuthenticationException(SecurityMessageBundle.REALM_INVALID_CREDENTIALS);
            }
            final UsernamePasswordToken upToken = (UsernamePasswordToken) token;
            // Both conditions are required: the principal must have roles cached from a validated
            // JWT, and the token must be a PreauthenticatedToken. Every other case goes through
            // the superclass.
            if (this.cachedRoles.containsKey(upToken.getUsername()) && token instanceof PreauthenticatedToken)
            {
                // Only a REJECTED trust status stops the login here. Any other status continues to
                // the credential-free authentication info.
                if (getTrustedHostsManager().checkTrustStatus(isRequireTrustedHostMembership(), false,
                        true,
                        upToken, getName()) == TrustedHostsManager.TrustStatus.REJECTED)
                {
                    throw new AuthenticationException(SecurityMessageBundle.REALM_INVALID_CREDENTIALS);
                }
                // Principal already has cached TSC roles from a validated JWT, so no credentials are checked here
                return new SimpleAuthenticationInfo(upToken.getUsername(), // username as supplied in token
                        null,
                        getName());
            }
            else
            {
                // Tokens that are not preauthenticated, or principals with no cached roles, get
                // the superclass's handling.
                return super.doGetAuthenticationInfo(token);
            }
        }
    }

    @Override
    public boolean isPermitted(PrincipalCollection principals, String permission)
    {
        // The string is turned into a Permission by the realm's permission resolver, then checked
        // through the Permission overload.
        return isPermitted(principals, permissionStringToPermission(permission));
    }

    @Override
    public boolean isPermitted(PrincipalCollection principals, Permission permission)
    {
        // getAuthorizationInfo ends in doGetAuthorizationInfo. A null result means the principal
        // has no cached roles, and the fallback realm then decides the whole call.
        AuthorizationInfo info = getAuthorizationInfo(principals);
        if (info == null)
            return getFallbackAuthenticationRealm().isPermitted(principals, permission);
        return isPermitted(principals, permission, info);
    }

    @Override
    public boolean[] isPermitted(PrincipalCollection principals, String... permissions)
    {
        return isPermitted(principals, permissionStringArrayToPermissionList(permissions));
    }

    @Override
    public boolean[] isPermitted(PrincipalCollection principals, List<Permission> permissions)
    {
        AuthorizationInfo info = getAuthorizationInfo(principals);
        if (info == null)
            return getFallbackAuthenticationRealm().isPermitted(principals, permissions);
        // The result has one entry per permission, in the list's order. A null or empty list
        // yields an empty array rather than a fallback call.
        boolean[] result;
        if (permissions != null && !permissions.isEmpty())
        {
            int size = permissions.size();
            int i = 0;
            result = new boolean[size];
            for (Permission p : permissions)
                result[i++] = isPermitted(principals, p, info);
        }
        else
            result = new boolean[0];
        return result;
    }

    @Override
    public boolean isPermittedAll(PrincipalCollection principals, String... permissions)
    {
        return isPermittedAll(principals, permissionStringArrayToPermissionList(permissions));
    }

    @Override
    public boolean isPermittedAll(PrincipalCollection principals, Collection<Permission> permissions)
    {
        AuthorizationInfo info = getAuthorizationInfo(principals);
        if (info == null)
            return getFallbackAuthenticationRealm().isPermittedAll(principals, permissions);
        // This stops at the first denial. A null or empty collection returns true.
        if (permissions != null && !permissions.isEmpty())
            for (Permission p : permissions)
                if (!isPermitted(principals, p, info))
                    return false;
        return true;
    }

    @Override
    public void checkPermission(PrincipalCollection principals, String permission) throws AuthorizationException
    {
        checkPermission(principals, permissionStringToPermission(permission));
    }

    @Override
    public void checkPermission(PrincipalCollection principals, Permission permission) throws AuthorizationException
    {
        AuthorizationInfo info = getAuthorizationInfo(principals);
        // A null info means the fallback realm decides, and it throws its own exception if the
        // permission is denied.
        if (info == null)
            getFallbackAuthenticationRealm().checkPermission(principals, permission);
        else
            checkPermission(principals, permission, info);
    }

    @Override
    public void checkPermissions(PrincipalCollection principals,
            String... permissions) throws AuthorizationException
    {
        checkPermissions(principals, permissionStringArrayToPermissionList(permissions));
    }

    @Override
    public void checkPermissions(PrincipalCollection principals,
            Collection<Permission> permissions) throws AuthorizationException
    {
        AuthorizationInfo info = getAuthorizationInfo(principals);
        if (info == null)
            getFallbackAuthenticationRealm().checkPermissions(principals, permissions);
        else
        {
            // Each permission is checked in order, and the first denial throws
            // UnauthorizedException. A null or empty collection passes without a check.
            if (permissions != null && !permissions.isEmpty())
                for (Permission p : permissions)
                    checkPermission(principals, p, info);
        }
    }

    private void checkPermission(PrincipalCollection principals, Permission permission,
            AuthorizationInfo info) throws AuthorizationException
    {
        // Turns the boolean result into an UnauthorizedException carrying the realm's
        // permission-denied message.
        if (!isPermitted(principals, permission, info))
            throw new UnauthorizedException(SecurityMessageBundle.REALM_PERMISSION_DENIED);
    }

    private Permission permissionStringToPermission(String perm)
    {
        // Uses the permission resolver configured on the superclass, so the string syntax is
        // whatever that resolver accepts.
        return getPermissionResolver().resolvePermission(perm);
    }

    private List<Permission> permissionStringArrayToPermissionList(
            String[] perms)
    {
        // A null or empty array maps to an empty list, so the callers end up returning an empty
        // array or true, or checking nothing.
        if (perms != null && perms.length > 0)
        {
            List<Permission> permList = new ArrayList<Permission>(
                    perms.length);
            for (String perm : perms)
                permList.add(permissionStringToPermission(perm));
            return permList;
        }
        else
            return Collections.emptyList();
    }

    private boolean isPermitted(PrincipalCollection principals, Permission permission,
        AuthorizationInfo info)
    {
        // A missing info is audited as an authorization failure and treated as a denial.
        if (info == null)
        {
            // log and return false
            AuditHelpers.auditAuthorizationFailure(getName(), principals, permission);
            return false;
        }
        boolean res = false;
        Method m = null;
        Class<?> c = this.getClass();
        // Look up the superclass isPermitted(Permission, AuthorizationInfo) reflectively
        while (m==null && c!=null) {
            try {
                m = c.getDeclaredMethod("isPermitted", Permission.class, AuthorizationInfo.class);
                m.setAccessible(true);
            } catch (NoSuchMethodException e) {
                c = c.getSuperclass(); // try again with the superclass
            }
        }
        // If no class declares the method, the result is a denial without an audit entry.
        if (m==null) {
            DEBUG_LOGGER.debug("internal error: no isPermitted method found");
            return false;
        } else
        {
            try {
                // The boxed Boolean from the reflective call is unboxed into res. Access or
                // invocation errors become a denial without an audit entry.
                res = (Boolean) m.invoke(this, permission, info);
            } catch(IllegalAccessException | InvocationTargetException e)
            {
                DEBUG_LOGGER.debug("internal error: unexpected error from isPermitted: {}"+e);
                return false;
            }
        }
        // log if not permitted
        if (!res)
        {
            // Only a check that actually ran and returned false is audited here.
            AuditHelpers.auditAuthorizationFailure(getName(), principals, permission);
        }
        return res;
    }

    @Override
    public boolean hasRole(PrincipalCollection principals, String roleIdentifier)
    {
        AuthorizationInfo info = getAuthorizationInfo(principals);
        // With no cached roles, the fallback realm answers the role question instead of this
        // realm.
        if (info == null)
            return getFallbackAuthenticationRealm().hasRole(principals, roleIdentifier);
        return hasRole(principals, roleIdentifier, info);
    }

    @Override
    public boolean[] hasRoles(PrincipalCollection principals,
            List<String> roleIdentifiers)
    {
        AuthorizationInfo info = getAuthorizationInfo(principals);
        if (info == null)
            return getFallbackAuthenticationRealm().hasRoles(principals, roleIdentifiers);
        // The result has one entry per role name, in the list's order. A null or empty list gives
        // an empty array.
        boolean[] result;
        if (roleIdentifiers != null && !roleIdentifiers.isEmpty())
        {
            int size = roleIdentifiers.size();
            int i = 0;
            result = new boolean[size];
            for (String roleName : roleIdentifiers)
                result[i++] = hasRole(principals, roleName, info);
        }
        else
            result = new boolean[0];
        return result;
    }

    @Override
    public boolean hasAllRoles(PrincipalCollection principals,
            Collection<String> roleIdentifiers)
    {
        AuthorizationInfo info = getAuthorizationInfo(principals);
        if (info == null)
            return getFallbackAuthenticationRealm().hasAllRoles(principals, roleIdentifiers);
        // This stops at the first missing role. A null or empty collection returns true.
        if (roleIdentifiers != null && !roleIdentifiers.isEmpty())
        {
            for (String roleName : roleIdentifiers)
                if (!hasRole(principals, roleName, info))
                    return false;
        }
        return true;
    }

    @Override
    public void checkRole(PrincipalCollection principals, String role)
            throws AuthorizationException
    {
        AuthorizationInfo info = getAuthorizationInfo(principals);
        // With no cached roles, the fallback realm performs the role check.
        if (info == null)
            getFallbackAuthenticationRealm().checkRole(principals, role);
        else
            checkRole(principals, role, getAuthorizationInfo(principals));
    }

    @Override
    public void checkRoles(PrincipalCollection principals, Collection<String> roles)
            throws AuthorizationException
    {
        AuthorizationInfo info = getAuthorizationInfo(principals);
        if (info == null)
            getFallbackAuthenticationRealm().checkRoles(principals, roles);
        else
        {
            // Each role is checked in order, and the first missing one throws
            // UnauthorizedException. A null or empty collection passes.
            if (roles != null && !roles.isEmpty())
                for (String roleName : roles)
                    checkRole(principals, roleName, info);
        }
    }

    private void checkRole(PrincipalCollection principals, String role,
            AuthorizationInfo info)
    {
        // Turns a missing role into UnauthorizedException with the realm's permission-denied
        // message.
        if (!hasRole(principals, role, info))
            throw new UnauthorizedException(SecurityMessageBundle.REALM_PERMISSION_DENIED);
    }

    private boolean hasRole(PrincipalCollection principals, String roleIdentifier,
            AuthorizationInfo info)
    {
        // The principals are not used. The role is tested only against the supplied info through
        // the two-argument hasRole.
        return hasRole(roleIdentifier, info);
    }

    @Override
    protected AuthorizationInfo doGetAuthorizationInfo(PrincipalCollection principals)
    {
        // The principal recorded under this realm's name is preferred. If the subject was
        // authenticated by another realm, that set is empty and the primary principal is used, so
        // a fallback-authenticated user whose name has cached roles still gets them.
        final Collection realmPrincipals = principals.fromRealm(getName());
        // The principal is assumed to be a String, because cachedRoles is keyed by the identity
        // claim value.
        final String principal = (String) (realmPrincipals.isEmpty() ? principals.getPrimaryPrincipal() : realmPrincipals.iterator().next());
        final AuthorizationInfo info;
        synchronized (this)
        {
            // Returns null when nothing is cached. Every override above treats that as the signal
            // to delegate to the fallback realm.
            info = this.cachedRoles.get(principal);
            if (info == null)
            {
                DEBUG_LOGGER.trace("No TSC roles found for principal \"{}\", delegating authorization to fallback realm", principal);
            }
        }
        return info;
    }

    /**
     * Read-only accessor for the cache timeout value that init copied from the config.
     */
    int getJWTVerificationJWKSCacheTimeoutSeconds()
    {
        return this.jwtVerificationJWKSCacheTimeoutSeconds;
    }

    String getJWTVerificationJWKSURL()
    {
        return this.jwtVerificationJWKSURL;
    }

    public String getJWTAudience()
    {
        return this.jwtAudience;
    }

    String getIdentityAttributeName()
    {
        return this.identityAttributeName;
    }

    /**
     * Returns the live map, not a copy, so changes made through it are seen by validateJWT and
     * doGetAuthorizationInfo.
     */
    Map<String, SimpleAuthorizationInfo> getCachedRoles() {
        return cachedRoles;
    }

    /**
     * Resolves JWT verification keys from a non HTTP/S JWKS URL, loading the key set on first use. Simple wrapper.
     */
    private class ExternalVerificationKeyResolver implements VerificationKeyResolver
    {
        /**
         * This is the URL given to init, opened as a java.net.URI on first use.
         */
        private final String jwksURL;

        /**
         * Stays null until a key set has been loaded and parsed successfully.
         */
        private JwksVerificationKeyResolver resolver;

        private ExternalVerificationKeyResolver(String jwksURL)
        {
            this.jwksURL = jwksURL;
        }

        @Override
        public Key resolveKey(JsonWebSignature jws, List<JsonWebStructure> nestingContext) throws UnresolvableKeyException
        {
            // In this class the consumer that calls resolveKey is used only from validateJWT under
            // the realm lock, so the load runs at most once at a time. A failed load leaves
            // resolver null, and the next token retries.
            if (resolver == null)
            {
                URI uri = URI.create(this.jwksURL);
                // Try-with-resources closes both the stream and the reader, even when reading or
                // parsing fails. The reader decodes with the platform default charset.
                try (InputStream is = uri.toURL().openStream(); InputStreamReader reader = new InputStreamReader(is))
                {
                    StringWriter stringWriter = new StringWriter();
                    char[] buffer = new char[4096];
                    int count;

                    // The loop copies the whole stream in 4096-character chunks until read reports
                    // end of stream.
                    while ((count = (reader.read(buffer, 0, buffer.length))) > 0)
                    {
                        stringWriter.write(buffer, 0, count);
                    }

                    // Parse failures throw JoseException, which is reported below as
                    // UnresolvableKeyException naming the URL.
                    this.resolver = new JwksVerificationKeyResolver(new JsonWebKeySet(stringWriter.toString()).getJsonWebKeys());
                }
                catch (IOException | JoseException e)
                {
                    throw new UnresolvableKeyException(MessageFormat.format(TroposMessageBundle.TROPOS_REALM_JWKS_INVALID, this.jwksURL), e);
                }
            }
            // Picks the matching key from the loaded JWKS for this signature. If none matches, it
            // throws UnresolvableKeyException, which fails token processing.
            return this.resolver.resolveKey(jws, nestingContext);
        }
    }
}
