/*
 * Stand-in host part: the one certificate authority of the stand-in servers. It signs the
 * servers' certificates and the VPN client certificates the node API stand-in hands out, and the
 * run's JVM trusts it through its trust store settings (javax.net.ssl.trustStore).
 */
package stubs;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.StringWriter;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubCa {

    private static final char[] PASSWORD = "stand-in".toCharArray();
    private final AtomicLong serial = new AtomicLong(1);
    private final KeyPair caKeys = newKeys();
    private final X500Name caName = new X500Name("O=Stand-in, CN=Stand-in CA");
    public final X509Certificate caCert;

    public StubCa() throws Exception {
        caCert = sign(caName, caKeys, true, null);
    }

    /** Writes a trust store holding the CA and makes it this JVM's default trust store. */
    public void trustInThisJvm() throws Exception {
        KeyStore trustStore = KeyStore.getInstance("PKCS12");
        trustStore.load(null, null);
        trustStore.setCertificateEntry("stand-in-ca", caCert);
        File file = File.createTempFile("stand-in-ca", ".p12");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            trustStore.store(out, PASSWORD);
        }
        System.setProperty("javax.net.ssl.trustStore", file.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", new String(PASSWORD));
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    /** A TLS server context whose certificate names the given IP addresses. */
    public SSLContext serverContext(String... ips) throws Exception {
        KeyPair keys = newKeys();
        X509Certificate cert = sign(new X500Name("O=Stand-in, CN=" + ips[0]), keys, false, ips);
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);
        keyStore.setKeyEntry("server", keys.getPrivate(), PASSWORD, new Certificate[]{cert, caCert});
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        return context;
    }

    /**
     * A new client certificate and key, as PEM: [certificate, private key]. The subject is given
     * in encoded order, most significant first ("O=..., CN=..."), so it prints as "CN=..., O=...".
     */
    public String[] clientPem(String subject) throws Exception {
        KeyPair keys = newKeys();
        return new String[]{pem(sign(new X500Name(subject), keys, false, null)), pem(keys.getPrivate())};
    }

    public static String pem(Object object) throws Exception {
        StringWriter text = new StringWriter();
        try (JcaPEMWriter writer = new JcaPEMWriter(text)) {
            writer.writeObject(object);
        }
        return text.toString();
    }

    private X509Certificate sign(X500Name subject, KeyPair keys, boolean isCa, String[] ips) throws Exception {
        long now = System.currentTimeMillis();
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(caName,
                BigInteger.valueOf(serial.getAndIncrement()), new Date(now - 3600_000L),
                new Date(now + 30L * 24 * 3600_000L), subject, keys.getPublic());
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(isCa));
        if (ips != null) {
            GeneralName[] names = new GeneralName[ips.length];
            for (int i = 0; i < ips.length; i++) {
                names[i] = new GeneralName(GeneralName.iPAddress, ips[i]);
            }
            builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(names));
        }
        return new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build((isCa ? keys : caKeys).getPrivate())));
    }

    private static KeyPair newKeys() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
