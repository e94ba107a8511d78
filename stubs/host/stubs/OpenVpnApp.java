/*
 * Stand-in for the OpenVPN for Android app: the service the app binds to through its remote API.
 * prepare and prepareVPNService answer "granted" (no consent screen), or, once a test takes the
 * consent back (consentGiven), the intent of a consent screen; startVPN checks the inline
 * config (a remote, a CA, a certificate signed by that CA and the certificate's key) and reports
 * TCP_CONNECT, then CONNECTED|SUCCESS, or NOPROCESS for a config that fails; disconnect reports
 * EXITING|SIGINT. As the real app does, it keeps its latest status and tells it at once to each
 * callback that registers (before any tunnel: NOPROCESS) until it unregisters. It is another
 * app: an app restart does not reset it. While its tunnel is up it keeps a marker file that the
 * ping stand-in reads.
 */
package stubs;

import android.content.Intent;
import android.os.RemoteException;

import de.blinkt.openvpn.api.IOpenVPNAPIService;
import de.blinkt.openvpn.api.IOpenVPNStatusCallback;

import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OpenVpnApp extends IOpenVPNAPIService.Stub {

    /** The action of the consent screen's intent. */
    public static final String CONSENT = "stubs.CONSENT";
    public static final File TUNNEL_UP = new File("/tmp/dispel-stand-in-tunnel-up");

    public final List<IOpenVPNStatusCallback> callbacks = new ArrayList<>();
    private final String uuid = UUID.randomUUID().toString();
    /** The latest status reported: state, message, level. */
    private String[] latest = {"NOPROCESS", "No process running.", "LEVEL_NOTCONNECTED"};
    /** The config of the tunnel that is up, or null. */
    public volatile String runningConfig = null;
    public volatile boolean consentGiven = true;

    @Override
    public Intent prepare(String packageName) {
        return consentGiven ? null : new Intent(CONSENT);
    }

    @Override
    public Intent prepareVPNService() {
        return consentGiven ? null : new Intent(CONSENT);
    }

    @Override
    public void addNewVPNProfile(String name, boolean userEditable, String config) {
    }

    @Override
    public void registerStatusCallback(IOpenVPNStatusCallback callback) throws RemoteException {
        callback.newStatus(uuid, latest[0], latest[1], latest[2]);
        callbacks.add(callback);
    }

    @Override
    public void unregisterStatusCallback(IOpenVPNStatusCallback callback) {
        callbacks.remove(callback);
    }

    @Override
    public void startVPN(String config) throws RemoteException {
        report("TCP_CONNECT", "", "LEVEL_CONNECTING_NO_SERVER_REPLY_YET");
        if (configWorks(config)) {
            runningConfig = config;
            setTunnelUp(true);
            report("CONNECTED", "SUCCESS", "LEVEL_CONNECTED");
        } else {
            report("NOPROCESS", "No process running.", "LEVEL_NOTCONNECTED");
        }
    }

    @Override
    public void disconnect() throws RemoteException {
        runningConfig = null;
        setTunnelUp(false);
        report("EXITING", "SIGINT", "LEVEL_NOTCONNECTED");
    }

    /** The network drops the running tunnel; the app is told that the tunnel reconnects. */
    public void dropTunnel() throws RemoteException {
        setTunnelUp(false);
        report("RECONNECTING", "connection-reset", "LEVEL_CONNECTING_NO_SERVER_REPLY_YET");
    }

    public static void setTunnelUp(boolean up) {
        try {
            if (up) {
                TUNNEL_UP.createNewFile();
            } else {
                TUNNEL_UP.delete();
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private void report(String state, String message, String level) throws RemoteException {
        latest = new String[] {state, message, level};
        for (IOpenVPNStatusCallback callback : callbacks) {
            callback.newStatus(uuid, state, message, level);
        }
    }

    static boolean configWorks(String config) {
        try {
            if (!Pattern.compile("^remote \\S+ \\d+$", Pattern.MULTILINE).matcher(config).find()) {
                return false;
            }
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            X509Certificate ca = (X509Certificate) factory.generateCertificate(block(config, "ca"));
            X509Certificate cert = (X509Certificate) factory.generateCertificate(block(config, "cert"));
            cert.verify(ca.getPublicKey());
            Object key = new PEMParser(new StringReader(new String(block(config, "key").readAllBytes(), StandardCharsets.UTF_8))).readObject();
            KeyPair keys = new JcaPEMKeyConverter().getKeyPair((PEMKeyPair) key);
            return Arrays.equals(keys.getPublic().getEncoded(), cert.getPublicKey().getEncoded());
        } catch (Exception e) {
            return false;
        }
    }

    private static ByteArrayInputStream block(String config, String tag) {
        Matcher matcher = Pattern.compile("<" + tag + ">\\s*(.*?)\\s*</" + tag + ">", Pattern.DOTALL).matcher(config);
        if (!matcher.find()) {
            throw new IllegalArgumentException("No <" + tag + "> in the config");
        }
        return new ByteArrayInputStream(matcher.group(1).getBytes(StandardCharsets.UTF_8));
    }
}
