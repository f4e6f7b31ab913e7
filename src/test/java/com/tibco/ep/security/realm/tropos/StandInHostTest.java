/*
 * The plug-in is exercised end to end: one Jetty host for the whole class is built from
 * fallback.ini plus [realm] and [host] sections. Each test then sends GETs to a servlet that
 * prints the subject's principal, permissions and roles. The key set, temp directory and jwt()
 * helper come from TroposRealmTest through the static import.
 */
package com.tibco.ep.security.realm.tropos;

import static com.tibco.ep.security.realm.tropos.TroposRealmTest.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Scanner;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import host.StandInHost;

/** The realm as the stand-in host loads it, over HTTP on loopback. */
class StandInHostTest
{
    static Server server;

    @BeforeAll
    static void startHost(@TempDir Path tempDir) throws Exception
    {
        // TroposRealmTest's @BeforeAll does not run for this class, so its key set and its dir and
        // fileJwksURL fields are set up here by a direct call.
        makeKeySet(tempDir);
        final String settings = new String(Files.readAllBytes(Paths.get(StandInHostTest.class.getResource("/fallback.ini").toURI())),
                StandardCharsets.UTF_8) + "\n\n[realm]\nName = tropos\nJWTVerificationJWKSURL = " + fileJwksURL + "\nJWTVerificationJWKSCacheTimeoutSeconds = 60\n"
                + "IdentityAttributeName = email\nRequireTrustedHostMembership = true\n\n[host]\ntrustedHosts = 127.0.0.1\nport = 0\n";
        // dir is the temp directory that makeKeySet just stored, so host.ini sits beside
        // jwks.json.
        server = StandInHost.start(Files.write(dir.resolve("host.ini"), settings.getBytes(StandardCharsets.UTF_8)).toString());
    }

    @AfterAll
    static void stopHost() throws Exception
    {
        server.stop();
    }

    /** The status and, for 200, the body of a GET with the given Authorization header. */
    static String get(String authorization) throws Exception
    {
        // Because port 0 was configured, the bound port must be read back from the connector.
        final int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        final HttpURLConnection connection = (HttpURLConnection) new URL(
                "http://127.0.0.1:" + port + "/?permission=stream:read&permission=stream:write&role=admin").openConnection();
        if (authorization != null)
            connection.setRequestProperty("Authorization", authorization);
        // A refused request yields just its code, such as "401", so tests compare one short
        // string.
        if (connection.getResponseCode() != 200)
            return String.valueOf(connection.getResponseCode());
        try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8"))
        {
            // The "\\A" delimiter makes next() return the whole body as one token; callers strip
            // "\r" because println may end lines with CRLF.
            return "200\n" + scanner.useDelimiter("\\A").next();
        }
    }

    static String basic(String user, String password)
    {
        return "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void bearerJwtLogsInWithItsRoles() throws Exception
    {
        // alice's rolX role admin grants both stream permissions through the [roles] definitions.
        assertEquals("200\nprincipal " + ALICE + "\npermission stream:read true\npermission stream:write true\nrole admin true\n",
                get("Bearer " + jwt(c -> {})).replace("\r", ""));
    }

    @Test
    void badBearerJwtGets401() throws Exception
    {
        // A correctly signed token with the wrong issuer is refused with 401 and is never handed
        // to Basic auth.
        assertEquals("401", get("Bearer " + jwt(c -> c.setIssuer("other"))));
    }

    @Test
    void basicLoginGoesToFallbackRealm() throws Exception
    {
        // Without a bearer header, the Basic filter and the INI users decide: bob gets stream:read
        // but not stream:write or admin.
        assertEquals("200\nprincipal bob\npermission stream:read true\npermission stream:write false\nrole admin false\n",
                get(basic("bob", "secret")).replace("\r", ""));
        assertEquals("401", get(basic("bob", "wrong")));
        // With no header at all, the Basic filter refuses the request.
        assertEquals("401", get(null));
    }
}
