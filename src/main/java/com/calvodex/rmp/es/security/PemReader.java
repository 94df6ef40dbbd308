/*
 * Builds in-memory JKS key stores from PEM files for TLS. loadKeyStore pairs one private key with
 * its certificate chain under a single alias, and loadTrustStore adds every certificate of a file
 * as a trusted entry. Both read certificates through readCertificates, which parses all X.509
 * certificates in a file. loadPrivateKey reads only the first PEM object of the key file, decrypts
 * it first when it is an encrypted OpenSSL key pair or encrypted PKCS#8, and then converts it to a
 * PrivateKey. Nothing is written to disk.
 */
package com.calvodex.rmp.es.security;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.openssl.PEMEncryptedKeyPair;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import org.bouncycastle.openssl.jcajce.JcePEMDecryptorProviderBuilder;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;

/**
 * Builds in-memory key stores from the PEM certificates and keys of the Elasticsearch TLS setup.
 */
public class PemReader {

    /**
     * The only alias loadKeyStore uses, so a caller looking the key up by alias must use this
     * name.
     */
    private static final String ALIAS = "key";

    /**
     * A key store holding the private key (PKCS#1 or PKCS#8, encrypted when a password is given)
     * with its certificate chain; the key's entry password is empty.
     */
    public static KeyStore loadKeyStore(File certificateChainFile, File privateKeyFile, Optional<char[]> keyPassword)
            throws IOException, GeneralSecurityException {
        // The key is loaded before the chain, so a missing password or a key that cannot be
        // decrypted fails before the certificate file is opened.
        PrivateKey key = loadPrivateKey(privateKeyFile, keyPassword);
        List<Certificate> chain = readCertificates(certificateChainFile);
        // Checked here so that a chain file with no certificate fails with a
        // GeneralSecurityException that names the file.
        if (chain.isEmpty()) {
            throw new GeneralSecurityException("No certificate in " + certificateChainFile);
        }
        KeyStore keyStore = KeyStore.getInstance("JKS");
        // Loading with a null stream starts an empty store; without this call the store is
        // uninitialized and setKeyEntry throws KeyStoreException.
        keyStore.load(null, null);
        // Whoever reads the key back from this store must pass the same empty password.
        keyStore.setKeyEntry(ALIAS, key, new char[0], chain.toArray(new Certificate[0]));
        return keyStore;
    }

    /**
     * A key store that trusts each certificate of the file.
     */
    public static KeyStore loadTrustStore(File certificateChainFile) throws IOException, GeneralSecurityException {
        KeyStore keyStore = KeyStore.getInstance("JKS");
        keyStore.load(null, null);
        List<Certificate> certificates = readCertificates(certificateChainFile);
        for (int i = 0; i < certificates.size(); i++) {
            // Aliases follow file order: three certificates become cert-0, cert-1 and cert-2. A
            // file with none gives an empty store without an error, unlike loadKeyStore.
            keyStore.setCertificateEntry("cert-" + i, certificates.get(i));
        }
        return keyStore;
    }

    private static List<Certificate> readCertificates(File file) throws IOException, GeneralSecurityException {
        try (InputStream in = new FileInputStream(file)) {
            // generateCertificates returns every certificate in the stream, in order, not only the
            // first.
            return new ArrayList<>(CertificateFactory.getInstance("X.509").generateCertificates(in));
        }
    }

    private static PrivateKey loadPrivateKey(File file, Optional<char[]> keyPassword) throws IOException, GeneralSecurityException {
        try (PEMParser parser = new PEMParser(new FileReader(file))) {
            // Only the first PEM object is read; if it is a certificate or anything else that is
            // not a key, the method ends at the final throw.
            Object object = parser.readObject();
            JcaPEMKeyConverter converter = new JcaPEMKeyConverter();
            try {
                // A password-protected PKCS#1 key pair decrypts into a PEMKeyPair, which is
                // handled below.
                if (object instanceof PEMEncryptedKeyPair) {
                    char[] password = keyPassword.orElseThrow(() -> new GeneralSecurityException("The key " + file + " needs a password"));
                    object = ((PEMEncryptedKeyPair) object).decryptKeyPair(new JcePEMDecryptorProviderBuilder().build(password));
                }
                // Encrypted PKCS#8 decrypts into a PrivateKeyInfo, which is handled below.
                if (object instanceof PKCS8EncryptedPrivateKeyInfo) {
                    char[] password = keyPassword.orElseThrow(() -> new GeneralSecurityException("The key " + file + " needs a password"));
                    object = ((PKCS8EncryptedPrivateKeyInfo) object).decryptPrivateKeyInfo(new JceOpenSSLPKCS8DecryptorProviderBuilder().build(password));
                }
            } catch (GeneralSecurityException e) {
                // Rethrown unchanged so that the "needs a password" message is kept rather than
                // wrapped.
                throw e;
            } catch (Exception e) {
                // A wrong password or an unsupported cipher surfaces here as a wrapped exception.
                throw new GeneralSecurityException("Cannot decrypt the key " + file, e);
            }
            if (object instanceof PEMKeyPair) {
                return converter.getPrivateKey(((PEMKeyPair) object).getPrivateKeyInfo());
            }
            if (object instanceof PrivateKeyInfo) {
                return converter.getPrivateKey((PrivateKeyInfo) object);
            }
            // Also reached when the file is empty and readObject gives null.
            throw new GeneralSecurityException("No private key in " + file);
        }
    }
}
