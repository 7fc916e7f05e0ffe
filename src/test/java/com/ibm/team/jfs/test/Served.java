/*
 * Starts one launcher per test class on a port the system picks, stops it after the class, and
 * sends it HTTP requests. root is the loopback address that requests go to, while publicRoot is
 * the server's public address, which resources use in their own URLs. All state is static, so
 * every test in a subclass shares one launcher. JUnit runs this class's setup before a subclass's
 * own @BeforeClass, so subclasses can save users there.
 */
package com.ibm.team.jfs.test;

import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.launcher.Launcher;
import com.ibm.team.repository.service.standin.Settings;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.AfterClass;
import org.junit.BeforeClass;

/**
 * Starts the launcher on a free port for a test class, and sends it HTTP requests.
 */
public abstract class Served {

    private static Launcher launcher;
    protected static String root;
    /** The public repository URL, as the services name their resources. */
    protected static String publicRoot;
    private static final HttpClient CLIENT = HttpClient.newHttpClient();

    @BeforeClass
    public static void startLauncher() throws Exception {
        launcher = new Launcher();
        // Port zero lets the launcher take any free port; the port that start returns goes into
        // the base URL.
        root = "http://127.0.0.1:" + launcher.start(0) + "/jazz/";
        publicRoot = Settings.publicUriRoot() + "/";
    }

    @AfterClass
    public static void stopLauncher() {
        launcher.stop();
    }

    /**
     * A null body sends no body at all. Headers are given as alternating names and values, and the
     * builder gets them only when there are some.
     */
    protected static HttpResponse<byte[]> send(String method, String path, byte[] body, String... headers) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(root + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(body));
        if (headers.length > 0)
            request.headers(headers);
        return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    /**
     * Encodes the body as UTF-8, and passes null through as no body.
     */
    protected static HttpResponse<byte[]> send(String method, String path, String body, String... headers) throws Exception {
        return send(method, path, body == null ? null : body.getBytes(StandardCharsets.UTF_8), headers);
    }

    protected static String text(HttpResponse<byte[]> response) {
        return new String(response.body(), StandardCharsets.UTF_8);
    }

    /**
     * Every user has the same password here, so the header depends only on the user id.
     */
    protected static String basic(String userId) {
        return "Basic " + Base64.getEncoder().encodeToString((userId + ":secret").getBytes(StandardCharsets.UTF_8));
    }

    /** Saves a user through the host's contributor service. */
    protected static IContributor saveUser(String userId, String name) throws TeamRepositoryException {
        // Builds a new contributor whose email is the user id at the example domain.
        IContributor user = (IContributor) IContributor.ITEM_TYPE.createItem();
        user.setUserId(userId);
        user.setName(name);
        user.setEmailAddress(userId + "@example.com");
        // Finds the contributor service at run time, so this works only while the launcher is
        // running.
        return AbstractService.find(IContributorService.class).saveContributor(user);
    }
}
