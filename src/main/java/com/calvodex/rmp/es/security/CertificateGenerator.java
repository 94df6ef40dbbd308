/*
 * Builds and writes an RSA certificate set: a self-signed root CA plus client and node
 * certificates signed by it, and a self-signed certificate stored with its key in a PKCS12 file. A
 * public entry point calls generateCertHelper, which makes a key pair, picks extensions by type
 * string, signs through signCertificate and signCert, then writes PEM files or a Base64
 * certificate plus a PKCS12 store. The root must be made first, because its certificate and key
 * pair are passed into each later call as issuer and signer. Each new certificate is checked
 * against its issuer's public key, and loadPublicX509 and loadPrivateKey read a saved root back
 * from disk.
 */
package com.calvodex.rmp.es.security;

import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.es.node.NodeConfiguration;
import com.calvodex.rmp.util.RmpPaths;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Calendar;
import java.util.Date;
import java.util.logging.Logger;

import javax.security.auth.x500.X500Principal;
import javax.xml.bind.DatatypeConverter;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.CertIOException;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.io.pem.PemObject;
import org.json.JSONObject;

import sun.security.x509.X500Name;

public class CertificateGenerator {

    /**
     * Succeeds only by not throwing: KeyStore.load fails on a wrong password or a damaged PKCS12
     * file, and that exception is logged and rethrown. The stream is closed in finally on both
     * paths.
     */
    public static void verifyCertificatePfx(String filePath, String password) throws Exception{
        FileInputStream certificateIn = null;
        try {
            certificateIn = new FileInputStream(filePath);
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(certificateIn, password.toCharArray());
        } catch (Exception ex) {
            logger.info("Exception in verifyCertPfx " + LogWriter.getStackTrace(ex));
            throw ex;
        } finally{
            if(certificateIn != null){
                certificateIn.close();
            }
        }
    }

    /**
     * Throws if the current time is outside the certificate's validity window, or if its signature
     * does not verify with rootCA's public key. Passing a certificate as its own rootCA checks
     * that it is self-signed.
     */
    public static void verifycertificate(X509Certificate cert, X509Certificate rootCA, String type) throws FileNotFoundException, CertificateException, NoSuchProviderException, NoSuchAlgorithmException, InvalidKeyException, SignatureException {
        cert.checkValidity();
        cert.verify(rootCA.getPublicKey());
    }

    /**
     * Rejects RSA keys of 1024 bits or fewer with IllegalArgumentException. A null provider uses
     * the default JCA lookup; any non-null value selects the registered "BC" provider, whatever
     * its text.
     */
    private static KeyPair generateKeyPair(String alg, int keySize, String provider) throws NoSuchAlgorithmException, NoSuchProviderException {
        if (alg.equals("RSA") && keySize <= 1024) {
            throw new IllegalArgumentException();
        }
        KeyPairGenerator keyGen;
        if (provider == null) {
            keyGen = KeyPairGenerator.getInstance(alg);
        } else {
            keyGen = KeyPairGenerator.getInstance(alg, "BC");
        }
        keyGen.initialize(keySize, new SecureRandom());
        return keyGen.generateKeyPair();
    }

    /**
     * The current time in milliseconds gives both the start date and the serial number, so two
     * certificates signed in the same millisecond get the same serial. The end date is validity
     * calendar days after the start, so 3650 runs about ten years. The certificate is signed with
     * SHA256WithRSA under keyPair's private key, while keyPair's public key becomes the subject
     * key.
     */
    private static X509Certificate signCert(KeyPair keyPair, X500Principal issuer, X500Principal subjectPrincipal, int validity, Extension extns[]) throws OperatorCreationException, CertIOException, CertificateException, OperatorCreationException {
        long now = System.currentTimeMillis();
        Date startDate = new Date(now);
        BigInteger certSerialNumber = new BigInteger(Long.toString(now));
        // valid for the given number of days
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(startDate);
        calendar.add(Calendar.DATE, validity);
        Date endDate = calendar.getTime();
        String signatureAlgorithm = "SHA256WithRSA";
        ContentSigner contentSigner = new JcaContentSignerBuilder(signatureAlgorithm).build(keyPair.getPrivate()); //build the content signer
        JcaX509v3CertificateBuilder certBuilder = new JcaX509v3CertificateBuilder(issuer, certSerialNumber, startDate, endDate, subjectPrincipal, keyPair.getPublic());
        // Extensions are added from the last array slot to the first. A null array starts i at -1,
        // so the certificate then gets no extensions.
        for (int i = extns != null ? extns.length - 1 : -1; i >= 0; i--) {
            certBuilder.addExtension(extns[i]);
        }
        //build certificate using bouncy castle
        return new JcaX509CertificateConverter().setProvider(new BouncyCastleProvider()).getCertificate(certBuilder.build(contentSigner));
    }

    /**
     * The subject name comes from the settings, with each missing field given a default. With no
     * rootKP the certificate is self-signed: its issuer is its own subject and it is signed with
     * keyPair's private key. With a rootKP it keeps keyPair's public key but is signed with the
     * root's private key, under rootx500Principal as issuer.
     */
    private static X509Certificate signCertificate(JSONObject sslSettings, X500Principal rootx500Principal, Extension extns[], KeyPair keyPair, KeyPair rootKP) throws Exception {
        X500Name x500Name = new X500Name(sslSettings.getString("COMMON_NAME"), sslSettings.optString("OU", "none"), sslSettings.optString("ORGANIZATION", "none"), sslSettings.optString("LOCALITY", "none"), sslSettings.optString("STATE", "US"), sslSettings.optString("COUNTRY_CODE", "US"));
        X500Principal x500Principal = new X500Principal(x500Name.getName());
        KeyPair finalkeyPair = rootKP == null ? keyPair : new KeyPair(keyPair.getPublic(), rootKP.getPrivate());
        // VALIDITY is stored as the string "3650" by generateCertHelper; optInt parses it to 3650,
        // and an absent value gives 90 days.
        X509Certificate cert = signCert(finalkeyPair, (rootx500Principal == null ? x500Principal : rootx500Principal), x500Principal, sslSettings.optInt("VALIDITY", 90), extns);
        JSONObject response = new JSONObject();
        response.put("keyPair", keyPair);
        response.put("certificate", cert);
        return cert;
    }

    /**
     * Returns the empty string when the local host cannot be resolved, so NODE certificates are
     * still built.
     */
    public static String getlocalHostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            return "";
        }
    }

    /**
     * Each comma-separated entry becomes one DNS name, and one more slot at the end holds a
     * registeredID entry. For example, "a,b" fills slots 0 and 1 with DNS names and slot 2 with
     * the registeredID.
     */
    private static Extension getSANExtensions(String sanNames) throws IOException {
        String[] sanName = sanNames.split(",");
        GeneralName subjectAltNames[] = new GeneralName[sanName.length + 1];
        // Starting at length - 2 leaves the last slot free for the registeredID entry.
        for (int i = subjectAltNames.length - 2; i >= 0; i--) {
            subjectAltNames[i] = new GeneralName(GeneralName.dNSName, sanName[i]);
        }
        subjectAltNames[sanName.length] = new GeneralName(GeneralName.registeredID, "1.2.3.4.5.5");
        ExtensionsGenerator extGen = new ExtensionsGenerator();
        extGen.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(subjectAltNames));
        Extensions exts = extGen.generate();
        Extension ext = exts.getExtension(Extension.subjectAlternativeName); //subjectAlternativeName extension
        return ext;
    }

    /**
     * Returns the extension array for a type string, and null for any other type. ROOT and
     * CLIENT/NODE build key identifiers from different keys, so rootCert must be non-null for
     * CLIENT and NODE, while ROOT and AZUREAPP read only keyPair.
     */
    private static Extension[] getExtentions(String certType, KeyPair keyPair, X509Certificate rootCert) throws IOException {
        SubjectPublicKeyInfo keyInfo = null;
        Extension authorityKeyIdentifier = null;
        Extension keyusage = null;
        Extension subKey = null;
        ByteArrayInputStream input = null;
        Extension basicConstraints = null;
        Extension subAlterName = null;
        Extension extendedKeyUsages;
        switch (certType) {
            case "ROOT": {
                Extension extns[] = new Extension[4];
                // Marks the root as a CA with a critical basic-constraints extension, so it can
                // sign the client and node certificates.
                basicConstraints = new Extension(Extension.basicConstraints, true, new BasicConstraints(true).toASN1Primitive().getEncoded()); //basic constraints
                extns[0] = basicConstraints;
                input = new ByteArrayInputStream(keyPair.getPublic().getEncoded());
                keyInfo = new SubjectPublicKeyInfo((ASN1Sequence) new ASN1InputStream(input).readObject());
                // A self-signed root uses its own public key for both the authority and the
                // subject key identifier, so both values come from the same keyInfo.
                authorityKeyIdentifier = new Extension(Extension.authorityKeyIdentifier, false, new AuthorityKeyIdentifier(keyInfo).toASN1Primitive().getEncoded());
                extns[1] = authorityKeyIdentifier;
                keyusage = new Extension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyCertSign | KeyUsage.cRLSign).toASN1Primitive().getEncoded());
                extns[2] = keyusage;
                subKey = new Extension(Extension.subjectKeyIdentifier, false, new SubjectKeyIdentifier(new AuthorityKeyIdentifier(keyInfo).getKeyIdentifier()).toASN1Primitive().getEncoded());
                extns[3] = subKey;
                return extns;
            }
            case "CLIENT": {
                Extension extns[] = new Extension[5];
                basicConstraints = new Extension(Extension.basicConstraints, true, new BasicConstraints(false).toASN1Primitive().getEncoded()); //basic constraints
                extns[0] = basicConstraints;
                input = new ByteArrayInputStream(rootCert.getPublicKey().getEncoded());
                keyInfo = new SubjectPublicKeyInfo((ASN1Sequence) new ASN1InputStream(input).readObject());
                // The authority key identifier points back at the signing root through its public
                // key, its issuer name (stored as a DNS-type general name) and its serial number.
                authorityKeyIdentifier = new Extension(Extension.authorityKeyIdentifier, false, new AuthorityKeyIdentifier(keyInfo, new GeneralNames(new GeneralName(GeneralName.dNSName, rootCert.getIssuerDN().getName())), rootCert.getSerialNumber()).toASN1Primitive().getEncoded());
                extns[1] = authorityKeyIdentifier;
                keyusage = new Extension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation | KeyUsage.keyEncipherment).toASN1Primitive().getEncoded());
                extns[2] = keyusage;
                // The input is rebuilt from the subject's own public key, so the subject key
                // identifier describes the new certificate and not the root.
                input = new ByteArrayInputStream(keyPair.getPublic().getEncoded());
                keyInfo = new SubjectPublicKeyInfo((ASN1Sequence) new ASN1InputStream(input).readObject());
                subKey = new Extension(Extension.subjectKeyIdentifier, false, new SubjectKeyIdentifier(new AuthorityKeyIdentifier(keyInfo).getKeyIdentifier()).toASN1Primitive().getEncoded());
                extns[3] = subKey;
                // Limits the client certificate to TLS client authentication; the extension is
                // marked critical.
                extendedKeyUsages = new Extension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_clientAuth).toASN1Primitive().getEncoded());
                extns[4] = extendedKeyUsages;
                return extns;
            }
            case "NODE": {
                Extension extns[] = new Extension[6];
                basicConstraints = new Extension(Extension.basicConstraints, true, new BasicConstraints(false).toASN1Primitive().getEncoded()); //basic constraints
                extns[0] = basicConstraints;
                input = new ByteArrayInputStream(rootCert.getPublicKey().getEncoded());
                keyInfo = new SubjectPublicKeyInfo((ASN1Sequence) new ASN1InputStream(input).readObject());
                authorityKeyIdentifier = new Extension(Extension.authorityKeyIdentifier, false, new AuthorityKeyIdentifier(keyInfo, new GeneralNames(new GeneralName(GeneralName.dNSName, rootCert.getIssuerDN().getName())), rootCert.getSerialNumber()).toASN1Primitive().getEncoded());
                extns[1] = authorityKeyIdentifier;
                keyusage = new Extension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation | KeyUsage.keyEncipherment).toASN1Primitive().getEncoded());
                extns[2] = keyusage;
                input = new ByteArrayInputStream(keyPair.getPublic().getEncoded());
                keyInfo = new SubjectPublicKeyInfo((ASN1Sequence) new ASN1InputStream(input).readObject());
                subKey = new Extension(Extension.subjectKeyIdentifier, false, new SubjectKeyIdentifier(new AuthorityKeyIdentifier(keyInfo).getKeyIdentifier()).toASN1Primitive().getEncoded());
                extns[3] = subKey;
                // The SAN holds the local host name, not the common name, so the node certificate
                // matches the machine that ran this code.
                subAlterName = getSANExtensions(getlocalHostName());
                extns[4] = subAlterName;
                // Node certificates carry both client and server authentication, since a node both
                // accepts and opens TLS connections.
                extendedKeyUsages = new Extension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(new KeyPurposeId[]{KeyPurposeId.id_kp_clientAuth, KeyPurposeId.id_kp_serverAuth}).toASN1Primitive().getEncoded());
                extns[5] = extendedKeyUsages;
                return extns;
            }
            case "AZUREAPP": {
                Extension extns[] = new Extension[4];
                // Unlike ROOT, this self-signed type has no authority key identifier, and its key
                // usage is only keyEncipherment with server authentication.
                basicConstraints = new Extension(Extension.basicConstraints, true, new BasicConstraints(true).toASN1Primitive().getEncoded()); //basic constraints
                extns[0] = basicConstraints;
                input = new ByteArrayInputStream(keyPair.getPublic().getEncoded());
                keyInfo = new SubjectPublicKeyInfo((ASN1Sequence) new ASN1InputStream(input).readObject());
                subKey = new Extension(Extension.subjectKeyIdentifier, false, new SubjectKeyIdentifier(new AuthorityKeyIdentifier(keyInfo).getKeyIdentifier()).toASN1Primitive().getEncoded());
                extns[1] = subKey;
                keyusage = new Extension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyEncipherment).toASN1Primitive().getEncoded());
                extns[2] = keyusage;
                extendedKeyUsages = new Extension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_serverAuth).toASN1Primitive().getEncoded());
                extns[3] = extendedKeyUsages;
                return extns;
            }
        }
        return null;
    }

    /**
     * Writes the certificate as Base64 of its DER bytes with no PEM header lines, then writes a
     * PKCS12 store holding the private key and certificate under the alias "certificate_key". The
     * store is created through the "BC" provider, so BouncyCastle must already be registered.
     */
    private static void createAzureAppFileCertificates(X509Certificate cert, KeyPair keyPair, String filePath, String keyFilePath, String pfxPassword) throws Exception {
        FileOutputStream certificateOut = null;
        FileOutputStream keyStoreOs = null;
        try{
            // The parent directory is cut at the last backslash, so filePath must contain one;
            // otherwise substring gets -1 and throws.
            String dirPath = filePath.substring(0, filePath.lastIndexOf("\\"));
            File directory = new File(dirPath);
            if(!directory.exists()){
                directory.mkdirs();
            }
            certificateOut = new FileOutputStream(filePath);
            certificateOut.write(Base64.encode(cert.getEncoded()));
            certificateOut.flush();
            KeyStore sslKeyStore = KeyStore.getInstance("PKCS12", "BC");
            // A PKCS12 store must be loaded, even empty with nulls, before entries can be set.
            sslKeyStore.load(null, null);
            // The key entry is given no password of its own; pfxPassword protects only the whole
            // store when it is written.
            sslKeyStore.setKeyEntry("certificate_key", keyPair.getPrivate(), null, new X509Certificate[]{cert});
            // write the PKCS12 key store holding the private key and certificate
            keyStoreOs = new FileOutputStream(keyFilePath);
            sslKeyStore.store(keyStoreOs, pfxPassword.toCharArray());
            keyStoreOs.flush();
        } catch(Exception ex){
            ex.printStackTrace();
            throw ex;
        } finally{
            if(certificateOut != null){
                certificateOut.close();
            }

            if(keyStoreOs != null){
                keyStoreOs.close();
            }
        }
    }
    
    /**
     * Writes the certificate as PEM, then the private key as an unencrypted PKCS#8 "PRIVATE KEY"
     * PEM block, the format loadPrivateKey reads back. mkdir creates only the last directory
     * level, so the parents must already exist.
     */
    private static void createFileCertificate(X509Certificate cert, KeyPair keyPair, String pemFilePath, String keyFilePath) throws Exception {
        JcaPEMWriter writer = null;
        try{
            String dirPath = pemFilePath.substring(0, pemFilePath.lastIndexOf("\\"));
            File directory = new File(dirPath);
            if(!directory.exists()){
                directory.mkdir();
            }

            writer = new JcaPEMWriter(new FileWriter(new File(pemFilePath)));
            writer.writeObject(cert);
            writer.flush();
            writer = new JcaPEMWriter(new FileWriter(new File(keyFilePath)));
            PemObject obj = new PemObject("PRIVATE KEY", keyPair.getPrivate().getEncoded());
            writer.writeObject(obj);
            writer.flush();
        }catch (Exception e){
            e.printStackTrace();
            throw e;
        }
        finally {
            if(writer!=null){
                writer.close();
            }
        }
    }
    /**
     * Shared by every static method here; only verifyCertificatePfx and main log through it.
     */
    private static Logger logger =  Logger.getLogger(CertificateGenerator.class.getName());

    /**
     * args[0] must hold the script directory; it is joined straight onto "..\\config\\" paths, so
     * it should end with a separator.
     */
    public static void main(String args[]) {
        String scriptDirectory = args[0];
        if (scriptDirectory == null) {
            logger.info("Error Generating Certificates. Passed Script Directory as null");
            return;
        }
               NodeConfiguration prop = new NodeConfiguration("RMP-NODE1",null,null);
               generateAllCertificates(prop,scriptDirectory);
    }

    private static JSONObject generateCertHelper(String type,String commnName,String keyLength,String certFilePath,String keyFilePath,X509Certificate rootCert,KeyPair rootCAKeyPAir, boolean isPemFile) throws Exception{
        // Uses an empty PFX password, which only matters when isPemFile is false.
        return generateCertHelper(type,commnName,keyLength,certFilePath,keyFilePath,rootCert,rootCAKeyPAir,isPemFile,"");
    }
    /**
     * KEY_LENGTH is stored as a string and parsed back by optInt, so "2048" gives a 2048-bit key.
     * PEM output uses the default provider, while PKCS12 output uses BouncyCastle for both key
     * generation and the key store. The returned KEYPAIR is the new certificate's own key pair,
     * which later calls pass on as the signer.
     */
    private static JSONObject generateCertHelper(String type,String commnName,String keyLength,String certFilePath,String keyFilePath,X509Certificate rootCert,KeyPair rootCAKeyPAir, boolean isPemFile, String pfxPassword) throws Exception{
        JSONObject sslSettings = new JSONObject();
        sslSettings.put("COMMON_NAME", commnName);
        sslSettings.put("SAN_NAMES", commnName);
        sslSettings.put("VALIDITY", "3650");
        sslSettings.put("KEY_LENGTH", keyLength);
        KeyPair keyPair = null;
        if(isPemFile) {
            keyPair = generateKeyPair("RSA", sslSettings.optInt("KEY_LENGTH", 2048), null);
        } else {
            keyPair = generateKeyPair("RSA", sslSettings.optInt("KEY_LENGTH", 2048), "BC");
        }

        // A null rootCert means no issuer principal, and that makes signCertificate produce a
        // self-signed certificate.
        X509Certificate cert = CertificateGenerator.signCertificate(sslSettings, rootCert == null ? null : rootCert.getSubjectX500Principal(), getExtentions(type, keyPair, rootCert), keyPair, rootCAKeyPAir);
        if(isPemFile) {
            createFileCertificate(cert, keyPair, certFilePath, keyFilePath);
        } else {
            createAzureAppFileCertificates(cert, keyPair, certFilePath, keyFilePath, pfxPassword);
        }
        JSONObject response = new JSONObject();
        response.put("CERTIFICATE", cert);
        response.put("KEYPAIR", keyPair);
        return response;
    }
    
    /**
     * Order matters: the root is made and self-checked first, and its certificate and key pair
     * sign the optional admin client certificate and the node certificate. A failure at any step
     * is printed and gives false, and files written before it stay on disk.
     */
    public static Boolean generateAllCertificates(NodeConfiguration prop,Boolean isAdmin) {
        try {
            JSONObject rootCAdetails=CertificateGenerator.generateCertHelper("ROOT", "SELFSIGNED", "2048", ESSecurityUtil.ROOT_CERT_PATH+File.separator+"root_ca.pem", ESSecurityUtil.ROOT_CERT_PATH+File.separator+"root_ca.key", null, null,true);
            CertificateGenerator.verifycertificate((X509Certificate) rootCAdetails.get("CERTIFICATE"), (X509Certificate)rootCAdetails.get("CERTIFICATE"),"ROOT");
            // A null isAdmin fails on unboxing, and the catch turns that into false.
            if(isAdmin){
            JSONObject certAdmin = CertificateGenerator.generateCertHelper("CLIENT", "admin.recoverymanager", "2048", getFilePath("RMP-NODE1","CLIENT","client.pem"), getFilePath("RMP-NODE1","CLIENT","client.key"),(X509Certificate) rootCAdetails.get("CERTIFICATE"),(KeyPair) rootCAdetails.get("KEYPAIR"),true);
            CertificateGenerator.verifycertificate((X509Certificate) certAdmin.get("CERTIFICATE"), (X509Certificate) rootCAdetails.get("CERTIFICATE"), "CLIENT");
            }
            JSONObject csrtNode = CertificateGenerator.generateCertHelper("NODE", prop.getNodeName() + ".recoverymanager", "2048", getFilePath(prop.getNodeName(),"NODE","node.pem"), getFilePath(prop.getNodeName(),"NODE","node.key"),(X509Certificate) rootCAdetails.get("CERTIFICATE"),(KeyPair) rootCAdetails.get("KEYPAIR"),true);
            CertificateGenerator.verifycertificate((X509Certificate) csrtNode.get("CERTIFICATE"), (X509Certificate) rootCAdetails.get("CERTIFICATE"), "NODE");
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * Same sequence as the other overload, but every file goes under a config folder beside the
     * script directory. The node certificate's common name uses prop's node name, while its file
     * names are fixed to RMP-NODE1.
     */
    public static Boolean generateAllCertificates(NodeConfiguration prop,String scriptDirectory) {
        try {
            JSONObject rootCAdetails = CertificateGenerator.generateCertHelper("ROOT", "SELFSIGNED", "2048", scriptDirectory+"..\\config\\root_ca.pem", scriptDirectory+"..\\config\\root_ca.key", null, null, true);
            CertificateGenerator.verifycertificate((X509Certificate) rootCAdetails.get("CERTIFICATE"), (X509Certificate)rootCAdetails.get("CERTIFICATE"), "ROOT");

            JSONObject certAdmin = CertificateGenerator.generateCertHelper("CLIENT", "admin.recoverymanager", "2048", scriptDirectory+"..\\config\\RMP-NODE1\\RMP-NODE1_client.pem", scriptDirectory+"..\\config\\RMP-NODE1\\RMP-NODE1_client.key",(X509Certificate) rootCAdetails.get("CERTIFICATE"),(KeyPair) rootCAdetails.get("KEYPAIR"), true);
            CertificateGenerator.verifycertificate((X509Certificate) certAdmin.get("CERTIFICATE"), (X509Certificate) rootCAdetails.get("CERTIFICATE"), "CLIENT");

            JSONObject csrtNode = CertificateGenerator.generateCertHelper("NODE", prop.getNodeName() + ".recoverymanager", "2048", scriptDirectory+"..\\config\\RMP-NODE1\\RMP-NODE1_node.pem", scriptDirectory+"..\\config\\RMP-NODE1\\RMP-NODE1_node.key",(X509Certificate) rootCAdetails.get("CERTIFICATE"),(KeyPair) rootCAdetails.get("KEYPAIR"), true);
            CertificateGenerator.verifycertificate((X509Certificate) csrtNode.get("CERTIFICATE"), (X509Certificate) rootCAdetails.get("CERTIFICATE"), "NODE");

           return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Rebuilds the text with "\n" after every line, including the last, whatever line endings the
     * file had.
     */
    public String readFile(String fileName) throws IOException {
        BufferedReader bufferedReader = new BufferedReader(new FileReader(fileName));

        try {
            StringBuilder stringBuilder = new StringBuilder();
            String line = bufferedReader.readLine();

            while (line != null) {
                stringBuilder.append(line);
                stringBuilder.append("\n");
                line = bufferedReader.readLine();
            }
            return stringBuilder.toString();
        } finally {
            bufferedReader.close();
        }
    }

    /**
     * Registers BouncyCastle first, because the PKCS12 store is created through "BC"; adding it
     * again leaves the existing registration in place. The certificate is self-signed, so it is
     * checked against itself. Any failure is printed and null is returned.
     */
    public static JSONObject generateAzureAppCertificate(String appId,String pfxPassword) {
        JSONObject certDetails = null;
        try {
            Security.addProvider(new BouncyCastleProvider());
            JSONObject appCert = generateCertHelper("AZUREAPP", "azureapp.cer", "2048", ESSecurityUtil.AZUREAPP_CERT_PATH + "\\"+appId+"\\"+"azureapp.cer", ESSecurityUtil.AZUREAPP_CERT_PATH + "\\"+appId+"\\"+"azureapp.pfx",null,null, false, pfxPassword);
            CertificateGenerator.verifycertificate((X509Certificate) appCert.get("CERTIFICATE"), (X509Certificate) appCert.get("CERTIFICATE"), "ROOT");
            certDetails = getCertificateData((X509Certificate) appCert.get("CERTIFICATE"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    
        return certDetails;
    }

    /**
     * Returns the SHA-1 thumbprint under customKeyIdentifier and the Base64 of the DER certificate
     * under value. If encoding fails partway, the object holds only the fields set before the
     * failure.
     */
    private static JSONObject getCertificateData(X509Certificate cert) {
        JSONObject certData = new JSONObject();
        try {
            String thumbprint = generateFingerprint(cert);
            certData.put("customKeyIdentifier" , thumbprint);
            byte[] encoded = new Base64().encode(cert.getEncoded());
            String value = new String(encoded);
            certData.put("value" , value);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return certData;
    }


    /**
     * Hashes the DER encoding with SHA-1 and returns 40 lowercase hex characters with no
     * separators. The length computed for the builder is only its starting capacity.
     */
    private static String generateFingerprint(X509Certificate certificate) throws CertificateEncodingException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA1");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalArgumentException("An error occurred while getting the message digest", e);
        }

        byte[] hash = digest.digest(certificate.getEncoded());
        int len = hash.length * 2 + (hash.length - 1);
        StringBuilder fingerprint = new StringBuilder(len);
        for (int i = 0; i < hash.length; i++)
        {
            hash[i] &= 0xff;
            // For a Byte, %02x prints the unsigned value, so -1 prints as "ff" and 10 as "0a".
            fingerprint.append(String.format("%02x", hash[i]));
        }
        return fingerprint.toString();
    }

    /**
     * Signs a new node certificate with a root that already exists on disk. The generated key pair
     * only supplies a public half, because signCertificate reads just the private key of the root
     * pair, which here is loaded from root_ca.key.
     */
    public static Boolean generateNodeCertificates(NodeConfiguration prop) {
        try {
            JSONObject rootCAdetails=new JSONObject();
            rootCAdetails.put("CERTIFICATE", loadPublicX509(ESSecurityUtil.ROOT_CERT_PATH+File.separator+"root_ca.pem"));
            KeyPair keypair=generateKeyPair("RSA",2048,null);
            rootCAdetails.put("KEYPAIR",new KeyPair(keypair.getPublic(), loadPrivateKey(ESSecurityUtil.ROOT_CERT_PATH+File.separator+"root_ca.key")));
            JSONObject csrtNode = CertificateGenerator.generateCertHelper("NODE", prop.getNodeName() + ".recoverymanager", "2048", getFilePath(prop.getNodeName(),"NODE","node.pem"), getFilePath(prop.getNodeName(),"NODE","node.key"),(X509Certificate) rootCAdetails.get("CERTIFICATE"),(KeyPair) rootCAdetails.get("KEYPAIR"), true);
            CertificateGenerator.verifycertificate((X509Certificate) csrtNode.get("CERTIFICATE"), (X509Certificate) rootCAdetails.get("CERTIFICATE"), "NODE");            
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
    /**
     * For ROOT, CLIENT or NODE all three build the same path; for example, node "RMP-NODE1" with
     * "node.pem" gives ES_CONF_PATH\RMP-NODE1\RMP-NODE1_node.pem. Any other type gives the empty
     * string.
     */
    private static String getFilePath(String nodeName, String certType, String certName) {
        String result = "";
        switch (certType) {
            case "ROOT":
                result = RmpPaths.ES_CONF_PATH+"\\"+nodeName+"\\"+nodeName+"_"+certName;
                break;
            case "CLIENT":
                result = RmpPaths.ES_CONF_PATH+"\\"+nodeName+"\\"+nodeName+"_"+certName;
                break;
            case "NODE":
                result = RmpPaths.ES_CONF_PATH+"\\"+nodeName+"\\"+nodeName+"_"+certName;
                break;
        }
        return result;
    }
    
    /**
     * Returns null instead of throwing when the file cannot be opened or parsed, so callers must
     * handle a null certificate.
     */
    public static X509Certificate loadPublicX509(String fileName) throws GeneralSecurityException {
        File file=new File(fileName);
        InputStream in = null;
        X509Certificate cert = null;
        try {
            in = new FileInputStream(file);
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            cert = (X509Certificate)factory
                    .generateCertificate(in);
            } catch (Exception e) {
            return cert;
            } finally {
                closeSilent(in);
            }
           return cert;
    }
    
    
    /**
     * Reads the Base64 body between the first BEGIN and END lines whose text ends in " PRIVATE
     * KEY-----", then decodes it as an RSA PKCS#8 key. A header such as BEGIN RSA PRIVATE KEY also
     * matches, but its body must still be PKCS#8 for generatePrivate to succeed.
     */
    public static PrivateKey loadPrivateKey(String fileName) throws IOException,
                                                GeneralSecurityException {
        PrivateKey privateKey = null;
        InputStream in = null;
        File file=new File(fileName);
        try {
            // file is a pem formated standard private key
            in = new FileInputStream(file);
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            StringBuilder keyBuilder = new StringBuilder();
            boolean keyFlag = false;
            // keyFlag is true only between the markers, so the header, the footer and any text
            // outside them are never added to the body.
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                if (!keyFlag) {
                    if (line.startsWith( "-----BEGIN ")
                        && line.endsWith(  " PRIVATE KEY-----")) {
                        keyFlag = true;
                        }
                } else {
                    if (line.startsWith( "-----END ")
                        && line.endsWith(  " PRIVATE KEY-----")) {
                        keyFlag = false;
                        break;
                    }
                    keyBuilder.append(line);
                }
            }
            byte[] encoded = DatatypeConverter.parseBase64Binary(keyBuilder.toString());
            PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(encoded);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            privateKey = keyFactory.generatePrivate(keySpec);
            return privateKey;
        } finally {
            closeSilent(in);
        }
    }

    /**
     * A null stream is ignored and any error while closing is discarded, so it can run in finally
     * blocks without hiding the main result.
     */
    public static void closeSilent(InputStream in) {
        if (in == null) {
            return;
        }
        try {
            in.close();
        } catch (Exception e) {
        }
    }
    
}
