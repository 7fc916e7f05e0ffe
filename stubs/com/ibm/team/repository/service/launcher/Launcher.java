// Stand-in host: the launcher does the team repository server's part, which cannot be had here. It builds
// the extension registry and starts the core bundle's Activator in an embedded OSGi framework.
package com.ibm.team.repository.service.launcher;

import com.ibm.team.jfs.core.Activator;

import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.core.runtime.spi.RegistryContributor;
import org.eclipse.core.runtime.spi.RegistryStrategy;
import org.eclipse.osgi.launch.EquinoxFactory;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;

public class Launcher {

    private static final String CORE_BUNDLE = "com.ibm.team.jfs.core"; //$NON-NLS-1$
    private static final Object REGISTRY_TOKEN = new Object();

    private Framework framework;
    private Activator activator;

    public static void main(String[] args) throws Exception {
        Launcher launcher = new Launcher();
        launcher.start();
        Runtime.getRuntime().addShutdownHook(new Thread(launcher::stop));
        Thread.currentThread().join();
    }

    public void start() throws Exception {
        startPlugin();
    }

    public void stop() {
        try {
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

    /**
     * Builds the extension registry from every plugin.xml on the class path, once, and starts the
     * core bundle's Activator with the context of an embedded OSGi framework.
     */
    private void startPlugin() throws Exception {
        if (RegistryFactory.getRegistry() == null) {
            IExtensionRegistry registry = RegistryFactory.createRegistry(new RegistryStrategy(null, null), REGISTRY_TOKEN, null);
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

}
