// Stand-in host: the launcher does the team repository server's part, which cannot be had here. It registers
// the host's services, builds the extension registry, starts the core bundle's Activator in an embedded OSGi
// framework, and serves the project's REST services over HTTP with Jetty.
package com.ibm.team.repository.service.launcher;

import com.ibm.team.jfs.app.http.JfsHttpException;
import com.ibm.team.jfs.core.Activator;
import com.ibm.team.jfs.mail.service.internal.MailerRestService;
import com.ibm.team.jfs.users.service.internal.TRSUserService;
import com.ibm.team.jfs.users.service.internal.UserService;
import com.ibm.team.jfs.users.service.internal.WhoamiService;
import com.ibm.team.jfs.vvc.service.IVVCConfigurationCacheService;
import com.ibm.team.jfs.vvc.service.internal.IInternalVVCConfigurationCacheService;
import com.ibm.team.jfs.vvc.service.internal.VVCConfigurationCacheService;
import com.ibm.team.repository.common.ILicenseService;
import com.ibm.team.repository.common.oauth.IOAuthProviderService;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.common.service.IPermissionService;
import com.ibm.team.repository.common.transport.ITeamRestService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IMailerService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.repository.service.standin.ContentStore;
import com.ibm.team.repository.service.standin.Contributors;
import com.ibm.team.repository.service.standin.CurrentRequest;
import com.ibm.team.repository.service.standin.ItemStore;
import com.ibm.team.repository.service.standin.LicenseRefusal;
import com.ibm.team.repository.service.standin.Mailer;
import com.ibm.team.repository.service.standin.OAuthProvider;
import com.ibm.team.repository.service.standin.Permissions;
import com.ibm.team.repository.service.standin.ServerDescription;
import com.ibm.team.repository.service.standin.Settings;
import com.ibm.team.repository.service.standin.Transactions;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.core.runtime.spi.RegistryContributor;
import org.eclipse.core.runtime.spi.RegistryStrategy;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.osgi.launch.EquinoxFactory;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;

public class Launcher {

    private static final String CORE_BUNDLE = "com.ibm.team.jfs.core"; //$NON-NLS-1$
    private static final Object REGISTRY_TOKEN = new Object();

    private final Map<String, ITeamRestService> routes = new HashMap<String, ITeamRestService>();
    private Server server;
    private Framework framework;
    private Activator activator;

    public static void main(String[] args) throws Exception {
        Launcher launcher = new Launcher();
        launcher.start(Settings.port());
        Runtime.getRuntime().addShutdownHook(new Thread(launcher::stop));
        System.out.println("Serving " + Settings.publicUriRoot()); //$NON-NLS-1$
        launcher.server.join();
    }

    /**
     * Starts on the port (0 for a free one) and answers the port it listens on.
     */
    public int start(int port) throws Exception {
        registerServices();
        startPlugin();
        routes.put("users", new UserService()); //$NON-NLS-1$
        routes.put("whoami", new WhoamiService()); //$NON-NLS-1$
        routes.put("mailer", new MailerRestService()); //$NON-NLS-1$
        routes.put("trsUsers", new TRSUserService()); //$NON-NLS-1$

        server = new Server();
        ServerConnector connector = new ServerConnector(server);
        // Jetty listens on the loopback address only, so unlike a deployed repository server this
        // host cannot be reached from other machines.
        connector.setHost("127.0.0.1"); //$NON-NLS-1$
        connector.setPort(port);
        server.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler();
        context.setContextPath("/jazz"); //$NON-NLS-1$
        context.addServlet(new ServletHolder(new Routes()), "/*"); //$NON-NLS-1$
        server.setHandler(context);
        server.start();
        System.setProperty(Settings.PORT, String.valueOf(connector.getLocalPort()));
        return connector.getLocalPort();
    }

    public void stop() {
        try {
            if (server != null)
                server.stop();
            if (activator != null)
                activator.stop(framework.getBundleContext());
            if (framework != null) {
                framework.stop();
                framework.waitForStop(10000);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void registerServices() {
        ItemStore store = new ItemStore();
        ServerDescription description = new ServerDescription();
        AbstractService.register(IRepositoryItemService.class, store);
        AbstractService.register(IServerQueryService.class, store);
        AbstractService.register(IContentService.class, new ContentStore());
        AbstractService.register(IServerDescriptionService.class, description);
        AbstractService.register(IContributorService.class, new Contributors(store, description));
        AbstractService.register(IMailerService.class, new Mailer());
        AbstractService.register(IPermissionService.class, new Permissions());
        AbstractService.register(IOAuthProviderService.class, new OAuthProvider());
        AbstractService.register(ILicenseService.class, new LicenseRefusal());
        AbstractService.register(ITransactionService.class, new Transactions());
        VVCConfigurationCacheService cache = new VVCConfigurationCacheService();
        AbstractService.register(IVVCConfigurationCacheService.class, cache);
        AbstractService.register(IInternalVVCConfigurationCacheService.class, cache);
    }

    /**
     * Builds the extension registry from every plugin.xml on the class path, once, and starts the
     * core bundle's Activator with the context of an embedded OSGi framework.
     */
    private void startPlugin() throws Exception {
        if (RegistryFactory.getRegistry() == null) {
            IExtensionRegistry registry = RegistryFactory.createRegistry(new RegistryStrategy(null, null), REGISTRY_TOKEN, null);
            // Each plugin.xml found on the class path is added as a contribution. In the OSGi
            // runtime, the extension registry is instead filled from the plugin.xml files of the
            // installed bundles.
            for (URL pluginXml : Collections.list(Launcher.class.getClassLoader().getResources("plugin.xml"))) { //$NON-NLS-1$
                String bundle = bundleOf(pluginXml);
                try (InputStream in = pluginXml.openStream()) {
                    registry.addContribution(in, new RegistryContributor(bundle, bundle, null, null), false, pluginXml.toString(), null, REGISTRY_TOKEN);
                }
            }
            RegistryFactory.setDefaultRegistryProvider(() -> registry);
        }
        Map<String, String> configuration = new HashMap<String, String>();
        configuration.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("jfs-osgi").toString()); //$NON-NLS-1$
        framework = new EquinoxFactory().newFramework(configuration);
        framework.start();
        // The Activator is built and started here with the system bundle's context. The framework
        // neither installs nor starts the core bundle, so the Activator sees the framework's own
        // BundleContext.
        activator = new Activator();
        activator.start(framework.getBundleContext());
    }

    /** The bundle a plugin.xml declares in the id of its plugin element, else the core bundle. */
    private static String bundleOf(URL pluginXml) throws Exception {
        try (InputStream in = pluginXml.openStream()) {
            String id = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement().getAttribute("id"); //$NON-NLS-1$
            return id.isEmpty() ? CORE_BUNDLE : id;
        }
    }

    /**
     * Hands each request to the service of its first path segment, with the rest of the path as uri.
     */
    private class Routes extends HttpServlet {

        private static final long serialVersionUID = 1L;

        @Override
        protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
            String path = request.getPathInfo() == null ? "" : request.getPathInfo().substring(1); //$NON-NLS-1$
            int slash = path.indexOf('/');
            ITeamRestService service = routes.get(slash < 0 ? path : path.substring(0, slash));
            if (service == null) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            String uri = slash < 0 ? "" : path.substring(slash + 1); //$NON-NLS-1$
            CurrentRequest.set(request);
            try {
                switch (request.getMethod()) {
                case "GET": service.perform_GET(uri, request, response); break; //$NON-NLS-1$
                case "HEAD": service.perform_HEAD(uri, request, response); break; //$NON-NLS-1$
                case "PUT": service.perform_PUT(uri, request, response); break; //$NON-NLS-1$
                case "POST": service.perform_POST(uri, request, response); break; //$NON-NLS-1$
                case "DELETE": service.perform_DELETE(uri, request, response); break; //$NON-NLS-1$
                default: response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
                }
            } catch (JfsHttpException e) {
                response.sendError(e.getStatusCode(), e.getMessage());
            } finally {
                CurrentRequest.set(null);
            }
        }
    }
}
