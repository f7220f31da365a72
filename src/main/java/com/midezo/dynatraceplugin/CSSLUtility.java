/*
 * Builds an SSLContext from certificate and key files: a trusted CA certificate always, plus a
 * client certificate and RSA private key when a certificate path is given. The constructor records
 * the files and only logs those that are missing; buildSSLContext then loads them into an
 * in-memory key store, derives trust and key managers from it and initialises a TLS context. A
 * random per-instance password both stores and unlocks the private key entry.
 */
package com.midezo.dynatraceplugin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.UUID;
import java.util.logging.Logger;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * The SSL Utility implementation.
 **/

public class CSSLUtility {

    private static final Logger log = Logger.getLogger(CSSLUtility.class.getName());

    // SSL Configuration required properties
    /** Java default key store type */
    private String mKeyStoreType = KeyStore.getDefaultType();
    private String mKeyManagerType = "SunX509";
    /**
     * Serves both as the TrustManagerFactory algorithm and as the CertificateFactory type in
     * getCertificate.
     */
    private String mTrustManagerType = "X.509";
    private String mAlias = "alias";
    private String mSSLProtocol = "TLS";
    /**
     * Generated in init; the same value protects the key entry and unlocks it in the
     * KeyManagerFactory.
     */
    private char[] mPassword = null;

    /** Key pair and trusted certificate files */
    private File sslKey = null;
    private File sslCert = null;
    private File trustedCert = null;

    public CSSLUtility(String keyPath, String certPath, String trustedCertPath) {
        init(keyPath, certPath, trustedCertPath);
    }

    private void init(String keyPath, String certPath, String trustedCertPath) {
        // A null path throws NullPointerException here; setup rejects an empty or null trusted
        // path before constructing this class.
        trustedCert = new File(trustedCertPath);
        // Whether a client pair is loaded is decided by certPath alone; keyPath is used as given.
        if ( null != certPath && certPath.trim().length() > 0 ) {
            sslKey = new File(keyPath);
            sslCert = new File(certPath);
            validateCertFiles(sslKey, sslCert, trustedCert);
        } else {
            validateCertFiles(trustedCert);
        }
        // A fresh random UUID per instance, so the password exists only in memory for this key
        // store.
        mPassword = UUID.randomUUID().toString().toCharArray();
    }

    /**
     * Log an error for each certificate file that does not exist.
     * @param certsToValidate
     */
    private void validateCertFiles(File... certsToValidate) {
        if ( null != certsToValidate ) {
            for ( File cert : certsToValidate ) {
                // Missing files are only logged; the failure surfaces later when buildSSLContext
                // opens the file and its catch wraps the error.
                if ( !(cert.isFile() && cert.exists()) ) {
                    log.severe("Please check the certificate file is existing on the path provided or not[" + cert.getAbsolutePath() + "]");
                }
            }
        }
    }

    /**
     *
     * @return {@link SSLContext} instance with managers and certificates
     * @throws Exception
     */
    public SSLContext buildSSLContext() throws Exception {
        KeyStore keyStore = null;
        SSLContext sslContext = null;
        try {
            // Initialise the key store
            keyStore = KeyStore.getInstance(mKeyStoreType);
            // Loading from null creates an empty key store that holds only the entries added
            // below.
            keyStore.load(null);
            // Import CA certificate
            keyStore.setCertificateEntry("caCert", getCertificate(trustedCert));
            // Initialise TrustManagerFactory
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(mTrustManagerType);
            // Trust managers are built before the client entries are added, so the trust set
            // contains only the CA certificate.
            trustManagerFactory.init(keyStore);
            // Get the trust managers
            TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
            // import certificate from key pair files
            if (null != sslCert) {
                Certificate[] certificateChain = new Certificate[1];
                certificateChain[0] = getCertificate(sslCert);
                // setKeyEntry below uses the same alias and overrides this certificate entry with
                // a key entry whose chain holds the same certificate.
                keyStore.setCertificateEntry(mAlias, certificateChain[0]);
                // import key from key pair files
                PrivateKey privateKey = getSSLKey(sslKey);
                // Insert PrivateKey to Keystore
                keyStore.setKeyEntry(mAlias, privateKey, mPassword, certificateChain);
            }
            KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(mKeyManagerType);
            // Must use the same password as setKeyEntry, or the private key could not be
            // recovered.
            keyManagerFactory.init(keyStore, mPassword);
            // Get the Key managers
            KeyManager[] keyManagers = keyManagerFactory.getKeyManagers();
            // Initialize SSLContext
            sslContext = SSLContext.getInstance(mSSLProtocol);
            // A null SecureRandom makes the context use the default source of randomness.
            sslContext.init(keyManagers, trustManagers, null);
        } catch (Exception e) {
            String errorMsg = "Error trying to initialise SSL Context.";
            log.severe(errorMsg);
            // Every failure in this method is rethrown under one generic message, with the cause
            // attached.
            throw new Exception(errorMsg, e);
        }
        return sslContext;
    }

    /**
     * Load a certificate from the given file.
     * @return the actual Certificate
     * @throws IOException
     * @throws CertificateException
     */
    private Certificate getCertificate(File certificateFile) throws IOException, CertificateException {
        FileInputStream stream = null;
        // Create certificateFactory and generate the certificate
        CertificateFactory certificateFactory = CertificateFactory.getInstance(mTrustManagerType);
        Certificate certificate = null;
        try {
            stream = new FileInputStream(certificateFile);
            // generateCertificate returns the first certificate in the stream; any later ones in
            // the file are ignored.
            certificate = certificateFactory.generateCertificate(stream);
        } finally {
            if (stream != null) {
                stream.close();
            }
        }
        return certificate;
    }

    /**
     * Read a PEM encoded PKCS#8 RSA private key, skipping the header and footer lines.
     *
     * @param keyFile
     * @return PrivateKey instance
     * @throws IOException
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeySpecException
     */
    private PrivateKey getSSLKey(File keyFile) throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
        FileReader fileReader = null;
        BufferedReader bufferedReader = null;
        PrivateKey privateKey = null;
        try {
            fileReader = new FileReader(keyFile);
            bufferedReader = new BufferedReader(fileReader);
            String privateKeyContent = "";
            String readLine = null;
            // Every line beginning with five dashes is dropped and the remaining lines are
            // concatenated with no separators before Base64 decoding.
            while ((readLine = bufferedReader.readLine()) != null) {
                if (readLine.startsWith("-----")) {
                    continue;
                }
                privateKeyContent += readLine;
            }
            byte[] key64Decoded = Base64.getDecoder().decode(privateKeyContent);
            PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(key64Decoded);
            // Only RSA keys are accepted; keys of other algorithms fail in generatePrivate with
            // InvalidKeySpecException.
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            privateKey = keyFactory.generatePrivate(keySpec);
        } finally {
            // Closing the BufferedReader also closes the wrapped FileReader, so the second close
            // finds it already closed.
            if (bufferedReader != null) {
                bufferedReader.close();
            }
            if (fileReader != null) {
                fileReader.close();
            }
        }
        return privateKey;
    }

}
