package com.tibco.ep.security.realm.tropos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.tibco.ep.security.SecurityRuntimeException;
import com.tibco.ep.security.realm.PreauthenticatedToken;
import com.tibco.ep.security.realm.RoleManager;
import com.tibco.ep.security.trustedhosts.TrustedHostsManager;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.function.Consumer;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authz.UnauthorizedException;
import org.apache.shiro.config.Ini;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.realm.text.IniRealm;
import org.apache.shiro.subject.PrincipalCollection;
import org.apache.shiro.subject.SimplePrincipalCollection;
import org.jose4j.jwa.AlgorithmConstraints;
import org.jose4j.jwk.JsonWebKeySet;
import org.jose4j.jwk.RsaJsonWebKey;
import org.jose4j.jwk.RsaJwkGenerator;
import org.jose4j.jws.AlgorithmIdentifiers;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TroposRealmTest
{
    /**
     * This is the "email" claim, which getIdentityAttributeName selects, so validateJWT returns it
     * rather than the subject "alice".
     */
    static final String ALICE = "alice@example.com";

    /** The fallback realm's users and roles, and the role definitions of the RoleManager. */
    static final Ini FALLBACK_SETTINGS = Ini.fromResourcePath("classpath:fallback.ini");

    /**
     * Set by makeKeySet; StandInHostTest also writes host.ini here.
     */
    static Path dir;

    static RsaJsonWebKey key;

    static String jwksJson;

    static String fileJwksURL;

    @BeforeAll
    static void makeKeySet(@TempDir Path tempDir) throws Exception
    {
        dir = tempDir;
        // Generated once per class, because 2048-bit generation is slow.
        key = RsaJwkGenerator.generateJwk(2048);
        // The same id goes into each token's kid header; one bad case removes that header to check
        // it is needed.
        key.setKeyId("k1");
        // toJson writes only the public parameters, so the file holds no private key.
        jwksJson = new JsonWebKeySet(key).toJson();
        // A file: URI, so most tests need no HTTP server.
        fileJwksURL = Files.write(dir.resolve("jwks.json"), jwksJson.getBytes(StandardCharsets.UTF_8)).toUri().toString();
    }

    /** A JWT for ALICE with role admin and audience "app", signed with key k1, after the edits. */
    static String jwt(Consumer<JwtClaims> editClaims, Consumer<JsonWebSignature> editSignature) throws Exception
    {
        final JwtClaims claims = new JwtClaims();
        // The tests expect any other issuer, such as "other", to be refused.
        claims.setIssuer("TCC_IdM");
        claims.setSubject("alice");
        claims.setClaim("email", ALICE);
        claims.setAudience("app");
        // Passing -5 instead makes the token already expired, which is one of the bad cases.
        claims.setExpirationTimeMinutesInTheFuture(5);
        claims.setStringListClaim("rolX", "admin");
        // Edits run after the defaults, so they can override or unset any claim.
        editClaims.accept(claims);
        final JsonWebSignature jws = new JsonWebSignature();
        jws.setPayload(claims.toJson());
        jws.setKey(key.getPrivateKey());
        jws.setKeyIdHeaderValue("k1");
        jws.setAlgorithmHeaderValue(AlgorithmIdentifiers.RSA_USING_SHA256);
        // Signature edits run after the default key, kid and algorithm, so each can be replaced or
        // cleared.
        editSignature.accept(jws);
        return jws.getCompactSerialization();
    }

    static String jwt(Consumer<JwtClaims> editClaims) throws Exception
    {
        return jwt(editClaims, jws -> {});
    }

    /**
     * A null audience leaves the audience setting unset, while "app" or "new" names the audience
     * that tokens must carry. Each call builds a new fallback IniRealm named "fallback", matching
     * the realm name the tests give bob's principal.
     */
    static TroposRealmConfig config(String jwksURL, String audience, boolean requireTrustedHostMembership)
    {
        final IniRealm fallback = new IniRealm(FALLBACK_SETTINGS);
        fallback.setName("fallback");
        return new TroposRealmConfig()
        {
            public String getName() { return "tropos"; }
            public boolean isRequireTrustedHostMembership() { return requireTrustedHostMembership; }
            public AuthorizingRealm getFallbackAuthenticationRealm() { return fallback; }
            public String getJWTAudience() { return audience; }
            public int getJWTVerificationJWKSCacheTimeoutSeconds() { return 60; }
            public String getJWTVerificationJWKSURL() { return jwksURL; }
            public String getIdentityAttributeName() { return "email"; }
        };
    }

    static TroposRealm realm(TroposRealmConfig config)
    {
        final TroposRealm realm = new TroposRealm();
        realm.init(config, new TrustedHostsManager(Collections.singleton("127.0.0.1")),
                new RoleManager(FALLBACK_SETTINGS.getSection("roles")));
        return realm;
    }

    static PrincipalCollection principal(String name, String realmName)
    {
        return new SimplePrincipalCollection(name, realmName);
    }

    @Test
    void fileJwksValidatesAndRolesResolveThroughRoleManager() throws Exception
    {
        final TroposRealm realm = realm(config(fileJwksURL, null, false));
        assertEquals(ALICE, realm.validateJWT(jwt(c -> {})));
        final PrincipalCollection alice = principal(ALICE, "tropos");
        assertTrue(realm.isPermitted(alice, "stream:read"));
        assertTrue(realm.isPermittedAll(alice, "stream:read", "stream:write"));
        // One missing permission ("other:read") makes isPermittedAll false.
        assertFalse(realm.isPermittedAll(alice, "stream:read", "other:read"));
        assertTrue(realm.hasRole(alice, "admin"));
        assertFalse(realm.hasRole(alice, "operator"));
        // The call returns normally here, while the next two calls show the throwing case.
        realm.checkPermissions(alice, "stream:read");
        assertThrows(UnauthorizedException.class, () -> realm.checkPermission(alice, "other:read"));
        assertThrows(UnauthorizedException.class, () -> realm.checkRole(alice, "operator"));
    }

    @Test
    void httpJwksValidates() throws Exception
    {
        // Port 0 picks a free port, and a backlog of 0 means the system default.
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/jwks", exchange -> {
            final byte[] body = jwksJson.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try
        {
            final TroposRealm realm = realm(config("http://127.0.0.1:" + server.getAddress().getPort() + "/jwks", null, false));
            assertEquals(ALICE, realm.validateJWT(jwt(c -> {})));
            assertTrue(realm.hasRole(principal(ALICE, "tropos"), "admin"));
        }
        finally
        {
            // stop(0) closes at once, even if an assertion failed above.
            server.stop(0);
        }
    }

    @Test
    void badJwtsAreRefused() throws Exception
    {
        final RsaJsonWebKey otherKey = RsaJwkGenerator.generateJwk(2048);
        final TroposRealm realm = realm(config(fileJwksURL, "app", false));
        // Each case is refused for a different reason: a foreign signing key, expiry, the wrong
        // issuer, the wrong audience (the config requires "app"), no kid, no email identity claim,
        // and an unsigned "none" token.
        final String[] bad = {
                jwt(c -> {}, jws -> jws.setKey(otherKey.getPrivateKey())),
                jwt(c -> c.setExpirationTimeMinutesInTheFuture(-5)),
                jwt(c -> c.setIssuer("other")),
                jwt(c -> c.setAudience("other")),
                jwt(c -> {}, jws -> jws.setKeyIdHeaderValue(null)),
                jwt(c -> c.unsetClaim("email")),
                jwt(c -> {}, jws -> {
                    jws.setAlgorithmHeaderValue(AlgorithmIdentifiers.NONE);
                    // jose4j will not produce an unsigned "none" token unless its constraints are
                    // lifted, and the key is cleared because "none" signs with nothing.
                    jws.setAlgorithmConstraints(AlgorithmConstraints.NO_CONSTRAINTS);
                    jws.setKey(null);
                }) };
        for (String token : bad)
        {
            // Passing the token as the message shows which case failed.
            assertThrows(SecurityRuntimeException.class, () -> realm.validateJWT(token), token);
        }
        // No refused token, not even the one lacking only the email claim, may leave roles in the
        // cache.
        assertTrue(realm.getCachedRoles().isEmpty());
        // An unreadable key set makes validation itself fail, rather than accepting the token
        // unchecked.
        final TroposRealm noKeySet = realm(config(dir.resolve("missing.json").toUri().toString(), null, false));
        assertThrows(SecurityRuntimeException.class, () -> noKeySet.validateJWT(jwt(c -> {})));
    }

    @Test
    void laterJwtReplacesRolesAndOneWithoutRolesKeepsThem() throws Exception
    {
        final TroposRealm realm = realm(config(fileJwksURL, null, false));
        final PrincipalCollection alice = principal(ALICE, "tropos");
        realm.validateJWT(jwt(c -> {}));
        // The operator-only token replaces admin instead of adding to it, so alice ends with
        // operator alone.
        realm.validateJWT(jwt(c -> c.setStringListClaim("rolX", "operator")));
        assertFalse(realm.hasRole(alice, "admin"));
        assertTrue(realm.hasRole(alice, "operator"));
        // A token with no rolX claim leaves the earlier roles cached, so operator survives.
        realm.validateJWT(jwt(c -> c.unsetClaim("rolX")));
        assertTrue(realm.hasRole(alice, "operator"));
    }

    @Test
    void principalWithoutCachedRolesIsAuthorizedByFallback()
    {
        final TroposRealm realm = realm(config(fileJwksURL, null, false));
        // bob never presented a token, so he has no cached roles and the fallback's INI roles
        // decide.
        final PrincipalCollection bob = principal("bob", "fallback");
        assertTrue(realm.isPermitted(bob, "stream:read"));
        assertTrue(realm.hasRole(bob, "operator"));
        assertThrows(UnauthorizedException.class, () -> realm.checkPermission(bob, "stream:write"));
    }

    @Test
    void preauthenticatedLoginNeedsCachedRolesAndTrustedHost() throws Exception
    {
        final TroposRealm realm = realm(config(fileJwksURL, null, true));
        // Validation must come first so that alice has cached roles. Login with a
        // PreauthenticatedToken then succeeds only from a trusted host, because membership is
        // required.
        realm.validateJWT(jwt(c -> {}));
        assertEquals(ALICE, realm.getAuthenticationInfo(new PreauthenticatedToken(ALICE, "127.0.0.1")).getPrincipals().getPrimaryPrincipal());
        assertThrows(AuthenticationException.class, () -> realm.getAuthenticationInfo(new PreauthenticatedToken(ALICE, "untrusted.example")));
    }

    @Test
    void updateAppliesNewSettingsAndKeepsRolesAndRoleManager() throws Exception
    {
        final TroposRealm realm = realm(config(fileJwksURL, "app", false));
        realm.validateJWT(jwt(c -> {}));
        // After update only audience "new" is accepted, so the unchanged "app" token below is
        // refused.
        realm.update(config(fileJwksURL, "new", false));
        assertThrows(SecurityRuntimeException.class, () -> realm.validateJWT(jwt(c -> {})));
        // This token has no rolX claim, so the admin role checked below must come from the roles
        // cached before update. The stream:read permission likewise shows that the RoleManager
        // survived update.
        assertEquals(ALICE, realm.validateJWT(jwt(c -> {
            c.setAudience("new");
            c.unsetClaim("rolX");
        })));
        final PrincipalCollection alice = principal(ALICE, "tropos");
        assertTrue(realm.hasRole(alice, "admin"));
        assertTrue(realm.isPermitted(alice, "stream:read"));
    }
}
