/*
 * Stand-in for the host program that loads the realm plug-in, which this repository cannot have.
 * It does the host's part and no more: finds the realm through RealmInfoProvider, creates and
 * initialises it from a settings file, and serves HTTP through the realm's filter.
 */
package host;

import com.tibco.ep.security.comm.SecureCommunicationServerConfig;
import com.tibco.ep.security.realm.ConfigManagedRealm;
import com.tibco.ep.security.realm.RealmConfig;
import com.tibco.ep.security.realm.RealmInfoProvider;
import com.tibco.ep.security.realm.RoleManager;
import com.tibco.ep.security.trustedhosts.TrustedHostsManager;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.ServiceLoader;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.config.Ini;
import org.apache.shiro.realm.Realm;
import org.apache.shiro.realm.text.IniRealm;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.web.filter.authc.AuthenticationFilter;
import org.apache.shiro.web.filter.authc.BasicHttpAuthenticationFilter;
import org.apache.shiro.web.filter.mgt.DefaultFilterChainManager;
import org.apache.shiro.web.filter.mgt.PathMatchingFilterChainResolver;
import org.apache.shiro.web.mgt.DefaultWebSecurityManager;
import org.apache.shiro.web.servlet.AbstractShiroFilter;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * Reads a settings file in INI form: [users] and [roles] for the fallback realm and the role
 * definitions; [realm] answers the realm's config interface, one key a getter (getJWTAudience is
 * JWTAudience); [host] holds trustedHosts and port.
 */
public final class StandInHost
{
    public static void main(String[] args) throws Exception
    {
        start(args[0]).join();
    }

    public static Server start(String settingsPath) throws Exception
    {
        final Ini ini = Ini.fromResourcePath(settingsPath);
        final Ini.Section realmSettings = ini.getSection("realm");
        final Ini.Section hostSettings = ini.getSection("host");

        final RealmInfoProvider provider = ServiceLoader.load(RealmInfoProvider.class).iterator().next();
        System.out.println("realm: " + provider.getRealmDescription());
        final FallbackRealm fallbackRealm = new FallbackRealm(ini);
        final RealmConfig config = (RealmConfig) Proxy.newProxyInstance(StandInHost.class.getClassLoader(),
                new Class<?>[] { provider.getRealmConfigInterface() }, (proxy, method, args) -> {
                    final String key = method.getName().replaceFirst("^(get|is)", "");
                    final String value = realmSettings.get(key);
                    if (key.equals("FallbackAuthenticationRealm"))
                        return fallbackRealm;
                    if (method.getReturnType() == int.class)
                        return Integer.parseInt(value);
                    if (method.getReturnType() == boolean.class)
                        return Boolean.parseBoolean(value);
                    return value;
                });
        final ConfigManagedRealm realm = provider.getRealmImplClass().newInstance();
        realm.init(config, new TrustedHostsManager(Arrays.asList(hostSettings.get("trustedHosts").split(",\\s*"))),
                new RoleManager(ini.getSection(IniRealm.ROLES_SECTION_NAME)));

        final DefaultFilterChainManager chains = new DefaultFilterChainManager();
        chains.addFilter("realm", realm.getFilter(null));
        chains.createChain("/**", "realm");
        final PathMatchingFilterChainResolver resolver = new PathMatchingFilterChainResolver();
        resolver.setFilterChainManager(chains);
        final AbstractShiroFilter shiroFilter = new AbstractShiroFilter()
        {
        };
        shiroFilter.setSecurityManager(new DefaultWebSecurityManager((Realm) realm));
        shiroFilter.setFilterChainResolver(resolver);

        final ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.addFilter(new FilterHolder(shiroFilter), "/*", EnumSet.of(DispatcherType.REQUEST));
        context.addServlet(new ServletHolder(new SubjectServlet()), "/*");
        final Server server = new Server(Integer.parseInt(hostSettings.get("port")));
        server.setHandler(context);
        server.start();
        return server;
    }

    /** Answers the subject's principal and whether it has each permission and role asked for. */
    private static final class SubjectServlet extends HttpServlet
    {
        private static final long serialVersionUID = 1L;

        @Override
        protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException
        {
            final Subject subject = SecurityUtils.getSubject();
            response.setContentType("text/plain");
            final PrintWriter out = response.getWriter();
            out.println("principal " + subject.getPrincipal());
            for (String permission : values(request, "permission"))
                out.println("permission " + permission + " " + subject.isPermitted(permission));
            for (String role : values(request, "role"))
                out.println("role " + role + " " + subject.hasRole(role));
        }

        private static String[] values(HttpServletRequest request, String name)
        {
            final String[] values = request.getParameterValues(name);
            return values == null ? new String[0] : values;
        }
    }

    /** The fallback realm: the settings' [users] and [roles], with HTTP Basic as its filter. */
    private static final class FallbackRealm extends IniRealm implements ConfigManagedRealm
    {
        FallbackRealm(Ini ini)
        {
            super(ini);
            setName("fallback");
        }

        @Override
        public void init(RealmConfig realmConfig, TrustedHostsManager trustedHostsManager, RoleManager roleManager)
        {
        }

        @Override
        public void update(RealmConfig realmConfig)
        {
        }

        @Override
        public void deinit(RealmConfig realmConfig)
        {
        }

        @Override
        public AuthenticationFilter getFilter(SecureCommunicationServerConfig secureCommunicationConfig)
        {
            return new BasicHttpAuthenticationFilter();
        }
    }
}
