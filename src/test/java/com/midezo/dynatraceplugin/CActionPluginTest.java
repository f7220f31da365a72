/*
 * Tests CActionPlugin by building an ExampleHost.Environment from alternating key/value strings
 * and calling setup and then execute, the same order the host uses. Tests that need a peer first
 * call startServer, which binds an HTTP or HTTPS server to a free loopback port and keeps it in
 * mServer. url() and the proxy port are read from that field, and stopServer shuts the server down
 * after each test. The server's handler records each request into mRequests, so tests can check
 * the method, URI, headers and body that the plugin sent.
 */
package com.midezo.dynatraceplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dynatrace.diagnostics.pdk.ActionEnvironment;
import com.dynatrace.diagnostics.pdk.Status;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import example.ExampleHost;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.Scanner;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;

import org.junit.After;
import org.junit.Test;

/**
 * Runs CActionPlugin as the host does, setup then execute, against servers started on localhost.
 */
public class CActionPluginTest {

    /**
     * CERT serves as the trusted file, the certificate file and the server's certificate. Both
     * paths are relative to the working directory, so the tests must run from the project root.
     */
    private static final String CERT = "src/test/resources/localhost.crt";
    private static final String KEY = "src/test/resources/localhost.key";
    /**
     * The server reads the posted body as UTF-8 and compares it with this exact text, so key
     * order, spacing and the non-ASCII characters must reach the server unchanged.
     */
    private static final String INCIDENTS = "[{\"id\":1,\"severity\":\"Warning\"},{\"id\":2,\"severity\":\"Erreur d\u00e9tect\u00e9e\"}]";

    /** Each request the server got: method, URI, Content-Type, Proxy-Authorization and body. */
    private final List<String[]> mRequests = new ArrayList<>();
    /**
     * This stays null in tests that start no server, which is why stopServer checks it.
     */
    private HttpServer mServer;

    @After
    public void stopServer() {
        if (mServer != null) {
            // A delay of zero stops at once without waiting for open exchanges, which frees the
            // port and the server thread before the next test.
            mServer.stop(0);
        }
    }

    @Test
    public void setupReportsEachConfigurationProblem() throws Exception {
        // Each row holds the expected message, which starts with a space, followed by key/value
        // pairs. Each row leaves out or contradicts exactly one setting; for example, the
        // proxy-host row sets a port but no host.
        String[][] cases = {
            { " Moog Rest Url is required." },
            { " HTTP Protocol is required when defining URL.", "targeturl", "localhost:8080/events" },
            { " Proxy Host is required when using proxy.", "targeturl", "http://localhost/events", "isProxyRequire", "true", "proxyPort", "3128" },
            { " Proxy Port is required when using proxy.", "targeturl", "http://localhost/events", "isProxyRequire", "true", "proxyHost", "proxy" },
            { " Proxy user name is required when using proxy authentication.", "targeturl", "http://localhost/events", "isProxyRequire", "true", "proxyHost", "proxy", "proxyPort", "3128", "proxyAuthRequire", "true", "proxyPassword", "secret" },
            { " Proxy password is required when using proxy authentication.", "targeturl", "http://localhost/events", "isProxyRequire", "true", "proxyHost", "proxy", "proxyPort", "3128", "proxyAuthRequire", "true", "proxyUser", "user" },
            { " Enable SSL when using HTTPS Protocol.", "targeturl", "https://localhost/events" },
            { " Use HTTPS Protocol when using SSL.", "targeturl", "http://localhost/events", "enableSSL", "true" },
            { " Trusted Certificate file is required when using SSL.", "targeturl", "https://localhost/events", "enableSSL", "true" },
            { " SSL key file is required when using Client Authentication.", "targeturl", "https://localhost/events", "enableSSL", "true", "trustedCertFile", CERT, "enableTrustedAuth", "true", "sslCertFile", CERT },
            { " SSL Cert file is required when using Client Authentication.", "targeturl", "https://localhost/events", "enableSSL", "true", "trustedCertFile", CERT, "enableTrustedAuth", "true", "sslKeyFile", KEY },
        };
        for (String[] c : cases) {
            // Drop the message and keep only the pairs; a row of length 3 gives a config of length
            // 2.
            String[] config = new String[c.length - 1];
            System.arraycopy(c, 1, config, 0, config.length);
            Status status = new CActionPlugin().setup(env(null, config));
            // Passing the expected message as the assertion text names the case that failed.
            assertEquals(c[0], Status.StatusCode.ErrorInternalConfigurationProblem, status.getStatusCode());
            assertEquals(c[0], status.getMessage());
        }
        // The smallest accepted configuration is just a URL with a scheme.
        assertEquals(Status.StatusCode.Success, new CActionPlugin().setup(env(null, "targeturl", "http://localhost/events")).getStatusCode());
    }

    @Test
    public void executePostsIncidentsAsOneJsonArray() throws Exception {
        // The plugin reports success for 201; the next test shows that 200 counts as a failure.
        // The reply body becomes the status message.
        startServer(HttpServer.create(), 201, "created");
        Status status = run(incidents(), "targeturl", url("http") + "/events");
        assertEquals(Status.StatusCode.Success, status.getStatusCode());
        assertEquals("created", status.getMessage());
        assertEquals(1, mRequests.size());
        assertEquals("POST", mRequests.get(0)[0]);
        assertEquals("/events", mRequests.get(0)[1]);
        assertEquals("application/json", mRequests.get(0)[2]);
        assertEquals(INCIDENTS, mRequests.get(0)[4]);
    }

    @Test
    public void executeReportsOtherReplyCodeAndMissingIncidentsAsFailure() throws Exception {
        startServer(HttpServer.create(), 200, "ok");
        Status status = run(incidents(), "targeturl", url("http") + "/events");
        assertEquals(Status.StatusCode.ErrorTargetServiceExecutionFailed, status.getStatusCode());
        assertEquals("HTTP Response Code =200", status.getMessage());

        // Clearing here means the emptiness check below sees only the second run.
        mRequests.clear();
        // With no incidents, execute fails without sending any request.
        status = run(null, "targeturl", url("http") + "/events");
        assertEquals(Status.StatusCode.ErrorTargetServiceExecutionFailed, status.getStatusCode());
        assertTrue(mRequests.isEmpty());
    }

    @Test
    public void executePostsThroughProxyWithBasicAuthentication() throws Exception {
        // Only the proxy can reach the target host; it asks for credentials until they come.
        startServer(HttpServer.create(), 201, "via proxy");
        // A host under the reserved .invalid domain never resolves, so success shows the request
        // went through the proxy. The proxy answers 407 until the plugin retries with credentials.
        Status status = run(incidents(), "targeturl", "http://incidents.invalid/events",
                "isProxyRequire", "true", "proxyHost", "localhost", "proxyPort", String.valueOf(mServer.getAddress().getPort()),
                "proxyAuthRequire", "true", "proxyUser", "user", "proxyPassword", "secret");
        assertEquals(Status.StatusCode.Success, status.getStatusCode());
        assertEquals("via proxy", status.getMessage());
        // The last request is taken because earlier ones may be the unauthorised attempts that got
        // 407.
        String[] authorised = mRequests.get(mRequests.size() - 1);
        assertEquals("http://incidents.invalid/events", authorised[1]);
        // Basic credentials are the Base64 encoding of user:secret.
        assertEquals("Basic " + Base64.getEncoder().encodeToString("user:secret".getBytes(StandardCharsets.UTF_8)), authorised[3]);
    }

    @Test
    public void executePostsOverHttpsTrustingTheConfiguredCa() throws Exception {
        startServer(httpsServer(false), 201, "secure");
        // The server's certificate must validate against the trusted file, or the handshake fails
        // and the status is not Success.
        Status status = run(incidents(), "targeturl", url("https") + "/events", "enableSSL", "true", "trustedCertFile", CERT);
        assertEquals(Status.StatusCode.Success, status.getStatusCode());
        assertEquals("secure", status.getMessage());
    }

    @Test
    public void executePresentsClientCertificateOnlyWhenConfigured() throws Exception {
        startServer(httpsServer(true), 201, "client known");
        Status status = run(incidents(), "targeturl", url("https") + "/events", "enableSSL", "true", "trustedCertFile", CERT,
                "enableTrustedAuth", "true", "sslKeyFile", KEY, "sslCertFile", CERT);
        assertEquals(Status.StatusCode.Success, status.getStatusCode());
        assertEquals("client known", status.getMessage());

        // Without client authentication enabled, no client certificate is sent, the server that
        // needs one rejects the handshake, and execute returns a failure status instead of
        // throwing.
        status = run(incidents(), "targeturl", url("https") + "/events", "enableSSL", "true", "trustedCertFile", CERT);
        assertEquals(Status.StatusCode.ErrorTargetServiceExecutionFailed, status.getStatusCode());
    }

    @Test
    public void setupFailsOnKeyFileThatIsNoPkcs8RsaKey() throws Exception {
        try {
            // A certificate file given as the key makes setup throw with this message; it does not
            // return a configuration status.
            new CActionPlugin().setup(env(null, "targeturl", "https://localhost/events", "enableSSL", "true", "trustedCertFile", CERT,
                    "enableTrustedAuth", "true", "sslKeyFile", CERT, "sslCertFile", CERT));
            fail("setup accepted a certificate as the key");
        } catch (Exception e) {
            assertEquals("Error trying to initialise SSL Context.", e.getMessage());
        }
    }

    /**
     * Pairs are read two at a time, so an odd count throws at config[i + 1]. Unset keys read as a
     * null string, false or 0 through Environment.
     */
    private static ActionEnvironment env(Collection<?> incidents, String... config) {
        Properties properties = new Properties();
        for (int i = 0; i < config.length; i += 2) {
            properties.setProperty(config[i], config[i + 1]);
        }
        return new ExampleHost.Environment(properties, incidents);
    }

    private static Collection<?> incidents() throws IOException {
        // Parsing gives a list of maps, the same shape ExampleHost passes from its JSON file.
        return new ObjectMapper().readValue(INCIDENTS, List.class);
    }

    /** Sets up a new plugin with the configuration and executes it, as the host does. */
    private static Status run(Collection<?> incidents, String... config) throws Exception {
        CActionPlugin plugin = new CActionPlugin();
        ActionEnvironment env = env(incidents, config);
        // Checking setup here makes a configuration mistake fail at this line rather than show up
        // as an execute failure.
        assertEquals(Status.StatusCode.Success, plugin.setup(env).getStatusCode());
        return plugin.execute(env);
    }

    /** An HTTPS server whose identity is the test certificate, which it also trusts in clients. */
    private static HttpsServer httpsServer(final boolean needClientAuth) throws Exception {
        HttpsServer server = HttpsServer.create();
        final SSLContext context = new CSSLUtility(KEY, CERT, CERT).buildSSLContext();
        server.setHttpsConfigurator(new HttpsConfigurator(context) {
            @Override
            public void configure(HttpsParameters params) {
                // The client-authentication requirement is set on the parameters for each
                // connection. When it is true, a client that presents no certificate fails the
                // handshake.
                SSLParameters parameters = context.getDefaultSSLParameters();
                parameters.setNeedClientAuth(needClientAuth);
                params.setSSLParameters(parameters);
            }
        });
        return server;
    }

    /**
     * Starts the server on localhost, recording each request. It answers 407 to a request with a
     * Proxy-Authorization header missing where a proxy is asked for, else the code and reply given.
     */
    private void startServer(HttpServer server, final int code, final String reply) throws IOException {
        // Port 0 lets the system choose a free port; url() and the proxy test read it back from
        // the server's address.
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", (HttpExchange exchange) -> {
            // The \A delimiter makes the whole body one token; an empty body has no token and is
            // recorded as "".
            Scanner body = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A");
            String proxyAuthorization = exchange.getRequestHeaders().getFirst("Proxy-Authorization");
            mRequests.add(new String[] { exchange.getRequestMethod(), exchange.getRequestURI().toString(),
                exchange.getRequestHeaders().getFirst("Content-Type"), proxyAuthorization, body.hasNext() ? body.next() : "" });
            int replyCode = code;
            // An absolute request URI means the client is using the server as a proxy, so only
            // proxied requests without credentials are challenged.
            if (exchange.getRequestURI().isAbsolute() && proxyAuthorization == null) {
                exchange.getResponseHeaders().set("Proxy-Authenticate", "Basic realm=\"proxy\"");
                replyCode = 407;
            }
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            // The length is counted in encoded bytes, not characters, so replies with multibyte
            // characters are sent in full.
            exchange.sendResponseHeaders(replyCode, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        mServer = server;
    }

    private String url(String scheme) {
        // The port comes from the bound address, so this is valid only after startServer has run.
        return scheme + "://localhost:" + mServer.getAddress().getPort();
    }
}
