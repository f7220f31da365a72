/*
 * Forwards Dynatrace incidents to an HTTP endpoint as a JSON POST. setup reads and checks the
 * plugin configuration once, stores URL, proxy and SSL settings in fields and, when SSL is on,
 * builds an SSLContext through CSSLUtility. execute reads those fields on each call, so it relies
 * on a successful setup. It builds a fresh Apache HttpClient with an optional authenticated proxy
 * and SSL socket factory, posts the payload from buildPayload, and maps the HTTP result or any
 * exception to a Status.
 */
package com.midezo.dynatraceplugin;

import com.dynatrace.diagnostics.pdk.ActionEnvironment;
import com.dynatrace.diagnostics.pdk.ActionV2;
import com.dynatrace.diagnostics.pdk.Status;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.util.Collection;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.ProxyAuthenticationStrategy;
import org.apache.http.message.BasicHeader;

/**
 * Dynatrace action plugin that posts the incidents as JSON to a configured REST endpoint,
 * optionally through a proxy and over SSL.
 **/
public class CActionPlugin implements ActionV2 {

    private static final Logger log = Logger.getLogger(CActionPlugin.class.getName());

    /** Default Allowed SSL protocols list. Update the below protocols to your need. */
    private static final String DEFAULT_ALLOWED_SSL_PROTOCOLS[] = new String[] { "TLSv1.2" };

    // SSL related
    private static final String PARAM_ENABLE_SSL = "enableSSL";
    /**
     * Configuration keys looked up by name through ActionEnvironment, so each must equal the
     * parameter name the plugin declares.
     */
    private static final String PARAM_SSL_KEY_FILE_NAME = "sslKeyFile";
    private static final String PARAM_SSL_CERT_FILE_NAME = "sslCertFile";
    private static final String PARAM_SSL_CA_AUTH_REQUIRE = "enableTrustedAuth";
    private static final String PARAM_SSL_CA_CERT_FILE_NAME = "trustedCertFile";
    /**
     * Built in setup only when SSL is enabled and left null otherwise; execute reads it only under
     * mUseSSL.
     */
    private SSLContext mSSLContext = null;

    private static final String PARAM_TARGET_URL = "targeturl";
    private static final String PARAM_PROXY_REQUIRE = "isProxyRequire";
    private static final String PARAM_PROXY_HOST = "proxyHost";
    private static final String PARAM_PROXY_PORT = "proxyPort";
    private static final String PARAM_PROXY_AUTHENTICATION_REQD = "proxyAuthRequire";
    private static final String PARAM_PROXY_USERNAME = "proxyUser";
    private static final String PARAM_PROXY_PASSWORD = "proxyPassword";

    /**
     * Values captured by setup and reused by every execute call; proxy host, port and credentials
     * are assigned only when their enabling flags are true.
     */
    private String mUrl;
    private boolean mUseProxy;
    private String mProxyHost;
    private int mProxyPort;
    private String mProxyUserName;
    private String mProxyPassword;
    private boolean mProxyAuthenticationRequired;
    private boolean mUseSSL;
    
    @Override
    public Status setup(ActionEnvironment env) throws Exception {
        // get configuration
        mUrl = env.getConfigString(PARAM_TARGET_URL);
        mUseProxy = env.getConfigBoolean(PARAM_PROXY_REQUIRE);
        if (mUseProxy) {
            mProxyHost = env.getConfigString(PARAM_PROXY_HOST);
            // getConfigLong yields a Long that intValue unboxes and narrows to int; an unset port
            // that reads as 0 is rejected below.
            mProxyPort = env.getConfigLong(PARAM_PROXY_PORT).intValue();
            mProxyAuthenticationRequired = env.getConfigBoolean(PARAM_PROXY_AUTHENTICATION_REQD);
            if (mProxyAuthenticationRequired) {
                mProxyUserName = env.getConfigString(PARAM_PROXY_USERNAME);
                mProxyPassword = env.getConfigPassword(PARAM_PROXY_PASSWORD);
            }
        }

        // The prefix is empty, so every error message begins with a single space.
        String preRequisiteFailedPrefix = "";
        Status preRequisiteStatus;

        // Checks run in a fixed order (URL, scheme, proxy, proxy credentials, SSL) and the first
        // failing one returns its own error status.
        if (null == mUrl || mUrl.isEmpty()) {
            preRequisiteStatus = new Status(Status.StatusCode.ErrorInternalConfigurationProblem, preRequisiteFailedPrefix + " Moog Rest Url is required.");
            return preRequisiteStatus;
        } else if (!(mUrl.contains("https://") || mUrl.contains("http://"))) {
            preRequisiteStatus = new Status(Status.StatusCode.ErrorInternalConfigurationProblem, preRequisiteFailedPrefix + " HTTP Protocol is required when defining URL.");
            return preRequisiteStatus;
        }

        if (mUseProxy) {
            if (null == mProxyHost || mProxyHost.isEmpty()) {
                preRequisiteStatus = new Status(Status.StatusCode.ErrorInternalConfigurationProblem, preRequisiteFailedPrefix + " Proxy Host is required when using proxy.");
                return preRequisiteStatus;
            }
            if (mProxyPort == 0) {
                preRequisiteStatus = new Status(Status.StatusCode.ErrorInternalConfigurationProblem, preRequisiteFailedPrefix + " Proxy Port is required when using proxy.");
                return preRequisiteStatus;
            }
        }

        // This flag is only ever set inside the proxy branch above, so credential checks apply
        // only when a proxy is used.
        if (mProxyAuthenticationRequired) {
            if (null == mProxyUserName || mProxyUserName.isEmpty()) {
                preRequisiteStatus = new Status(Status.StatusCode.ErrorInternalConfigurationProblem, preRequisiteFailedPrefix + " Proxy user name is required when using proxy authentication.");
                return preRequisiteStatus;
            }
            if (null == mProxyPassword || mProxyPassword.isEmpty()) {
                preRequisiteStatus = new Status(Status.StatusCode.ErrorInternalConfigurationProblem, preRequisiteFailedPrefix + " Proxy password is required when using proxy authentication.");
                return preRequisiteStatus;
            }
        }

        // validate SSL parameters.
        mUseSSL = env.getConfigBoolean(PARAM_ENABLE_SSL);

        // SSL flag and scheme must agree both ways: an https URL needs enableSSL and enableSSL
        // needs an https URL, while http with SSL off passes.
        if ( mUrl.contains("https://") && !mUseSSL ) {
            preRequisiteStatus = new Status(Status.StatusCode.ErrorInternalConfigurationProblem, preRequisiteFailedPrefix + " Enable SSL when using HTTPS Protocol." );
            return preRequisiteStatus;
        } else if ( mUseSSL && !mUrl.contains("https://") ) {
            preRequisiteStatus = new Status(Status.StatusCode.ErrorInternalConfigurationProblem, preRequisiteFailedPrefix + " Use HTTPS Protocol when using SSL.");
            return preRequisiteStatus;
        }

        if ( mUseSSL ) {

            // The trusted certificate is required in both SSL modes, because CSSLUtility builds
            // its trust store from this single file.
            String trustedCertPath = env.getConfigString(PARAM_SSL_CA_CERT_FILE_NAME);
            if ( null == trustedCertPath || trustedCertPath.isEmpty() ) {
                preRequisiteStatus = new Status(Status.StatusCode.ErrorInternalConfigurationProblem, preRequisiteFailedPrefix + " Trusted Certificate file is required when using SSL.");
                return preRequisiteStatus;
            }

            // When this flag is true a client key and certificate are loaded as well, so the
            // client presents its own certificate; otherwise only the trusted certificate is used.
            boolean useCA = env.getConfigBoolean(PARAM_SSL_CA_AUTH_REQUIRE);
            if ( useCA ) {
                String sslKeyPath = env.getConfigString(PARAM_SSL_KEY_FILE_NAME);
                String sslCertPath = env.getConfigString(PARAM_SSL_CERT_FILE_NAME);

                if ( null == sslKeyPath || sslKeyPath.isEmpty() ) {
                    preRequisiteStatus = new Status(Status.StatusCode.ErrorInternalConfigurationProblem, preRequisiteFailedPrefix + " SSL key file is required when using Client Authentication.");
                    return preRequisiteStatus;
                } else if ( null == sslCertPath || sslCertPath.isEmpty() ) {
                    preRequisiteStatus = new Status(Status.StatusCode.ErrorInternalConfigurationProblem, preRequisiteFailedPrefix + " SSL Cert file is required when using Client Authentication.");
                    return preRequisiteStatus;
                } else {
                    // buildSSLContext wraps any loading failure in an Exception, which escapes
                    // setup through its throws clause.
                    mSSLContext = new CSSLUtility(sslKeyPath, sslCertPath, trustedCertPath).buildSSLContext();
                }
            } else {
                mSSLContext = new CSSLUtility(null, null, trustedCertPath).buildSSLContext();
            }
            // Set the allowed protocols on the supported SSL parameters.
            mSSLContext.getSupportedSSLParameters().setProtocols(DEFAULT_ALLOWED_SSL_PROTOCOLS);
        }
        
        log.info("Setup is successful");
        return new Status(Status.StatusCode.Success);
    }

    @Override
    public Status execute(ActionEnvironment env) throws Exception {
        CloseableHttpResponse response = null;
        CloseableHttpClient httpClient = null;
        
        // A new builder and client are created on every execute call, and the client is closed in
        // the finally block.
        HttpClientBuilder builder = HttpClientBuilder.create();
        if (mUseProxy){
            HttpHost proxy = new HttpHost(mProxyHost, mProxyPort);
            if (mProxyAuthenticationRequired){
                CredentialsProvider credsProvider = new BasicCredentialsProvider();
                // Credentials are scoped to the proxy host and port, so the provider offers them
                // only for that proxy.
                credsProvider.setCredentials(new AuthScope(mProxyHost, mProxyPort),
                        new UsernamePasswordCredentials(mProxyUserName, mProxyPassword));
                builder = builder.setDefaultCredentialsProvider(credsProvider).setProxyAuthenticationStrategy(new ProxyAuthenticationStrategy());
            }
            builder.setProxy(proxy);
        }

        if( mUseSSL ) {
            // The socket factory limits the handshake to the default protocol list and uses the
            // default hostname verifier, so the server certificate must match the URL host;
            // mSSLContext is non-null here because setup built it whenever mUseSSL is true.
            httpClient = builder.setSSLSocketFactory(new SSLConnectionSocketFactory(mSSLContext, DEFAULT_ALLOWED_SSL_PROTOCOLS, null, SSLConnectionSocketFactory.getDefaultHostnameVerifier()))
                    .build();
        } else {
            httpClient = builder.build();
        }
        
        HttpPost post = new HttpPost(mUrl);
        // buildPayload returns null when there are no incidents or they cannot be serialized, and
        // StringEntity then fails, which the generic catch turns into a failure status.
        String jsonPayload = buildPayload(env);

        try {
            StringEntity entity = new StringEntity(jsonPayload, "UTF-8");
            entity.setContentType(new BasicHeader("Content-Type", "application/json"));
            post.setEntity(entity);
            response = httpClient.execute(post);
            // Only 201 counts as success; any other code, including 200, returns a failure status
            // without reading the body.
            if (response.getStatusLine().getStatusCode() != 201) {
                log.info("HTTP Response Code =" + response.getStatusLine().getStatusCode());
                return new Status(Status.StatusCode.ErrorTargetServiceExecutionFailed, "HTTP Response Code =" + response.getStatusLine().getStatusCode());
            }
            // The response body lines are joined without separators, decoded with the platform
            // default charset, and returned as the success message.
            BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
            StringBuffer result = new StringBuffer();
            String line = "";
            while ((line = rd.readLine()) != null) {
                result.append(line);
            }
            log.info(result.toString());
            return new Status(Status.StatusCode.Success, result.toString());
        } catch (MalformedURLException e) {
            log.severe(CExceptionUtil.getStackTraceAsString(e));
            return new Status(Status.StatusCode.ErrorTargetServiceExecutionFailed, CExceptionUtil.getExceptionAsString(e));
        } catch (Exception e) {
            log.severe(CExceptionUtil.getStackTraceAsString(e));
            return new Status(Status.StatusCode.ErrorTargetServiceExecutionFailed, CExceptionUtil.getExceptionAsString(e));
        } finally {
            // Runs on success, error status and exception alike, so each per-call client is
            // released.
            if (httpClient != null) {
                httpClient.close();
            }
        }
        
    }
    
    @Override
    public void teardown(ActionEnvironment env) throws Exception {

    }

    /**
     * Serializes the incident collection to JSON. It returns null when there are no incidents or
     * when serialization fails.
     */
    private String buildPayload(ActionEnvironment env) {
        String json;
        // The raw collection is serialized by Jackson as a JSON array of incident objects.
        Collection incidents = env.getIncidents();
        if (incidents == null) {
            log.severe("No incidents found.");
            return null;
        }
        ObjectMapper mapper = new ObjectMapper();
        // With this feature off, an incident with no serializable properties becomes {} instead of
        // making writeValueAsString throw.
        mapper.disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);
        try {
            json = mapper.writeValueAsString(incidents);
        } catch (JsonProcessingException e) {
            log.severe(CExceptionUtil.getStackTraceAsString(e));
            return null;
        }
        // The full payload is logged at info level on every run.
        log.info("Payload=\n" + json);
        return json;
    }

}
