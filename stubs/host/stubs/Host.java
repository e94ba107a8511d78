/*
 * Host part of the start and the tests: what Android and the network give the app on a device.
 * It starts the stand-in servers once per JVM (node API and login on 127.0.0.1:443, service
 * broker on 127.0.0.1:8001 and [::1]:8001, all signed by one CA that this JVM trusts), points the
 * app's address settings at them, and registers the OpenVPN app stand-in for the intent the app
 * binds to.
 */
package stubs;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import de.blinkt.openvpn.api.IOpenVPNAPIService;

import io.dispel.android.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import javax.net.ssl.SSLContext;

import static org.robolectric.Shadows.shadowOf;

public class Host {

    public static NodeApiServer nodeApi;
    public static ServiceBrokerServer broker;
    /** The same broker as the app reaches it at [::1]:8001, with its own exit in use. */
    public static ServiceBrokerServer brokerIpv6;
    /** The broker's exit point list: a copy of stubs/exit-points.json that a test may change. */
    public static Path exitPointsFile;
    public static OpenVpnApp openVpn;

    /** Call before the first activity starts; Robolectric has made the application by then. */
    public static synchronized void start(Application application) throws Exception {
        if (nodeApi == null) {
            StubCa ca = new StubCa();
            ca.trustInThisJvm();
            exitPointsFile = Files.createTempFile("exit-points", ".json");
            exitPointsFile.toFile().deleteOnExit();
            nodeApi = new NodeApiServer(ca, "127.0.0.1");
            nodeApi.listen(ca.serverContext("127.0.0.1"), "127.0.0.1", 443);
            broker = new ServiceBrokerServer(exitPointsFile);
            SSLContext brokerTls = ca.serverContext("127.0.0.1", "::1");
            broker.listen(brokerTls, "127.0.0.1", 8001);
            brokerIpv6 = new ServiceBrokerServer(exitPointsFile);
            brokerIpv6.listen(brokerTls, "::1", 8001);
        }
        Files.copy(Paths.get("stubs/exit-points.json"), exitPointsFile, StandardCopyOption.REPLACE_EXISTING);
        nodeApi.fillPool();
        broker.exitIp = null;
        brokerIpv6.exitIp = null;
        OpenVpnApp.setTunnelUp(false);

        application.getSharedPreferences(application.getString(R.string.dispel_settings), Context.MODE_PRIVATE).edit()
                .putString("NodeApiHost", "127.0.0.1")
                .putString("LoginHost", "127.0.0.1")
                .putString("ServiceBrokerHost", "127.0.0.1")
                .putString("ServiceBrokerIpv6Host", "[::1]")
                .commit();

        openVpn = new OpenVpnApp();
        Intent bind = new Intent(IOpenVPNAPIService.class.getName()).setPackage("de.blinkt.openvpn");
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("de.blinkt.openvpn", "de.blinkt.openvpn.api.ExternalOpenVPNService"), openVpn);
    }

    /** Starts the manifest's launcher activity, as the device's launcher does. */
    public static ActivityController<? extends Activity> launch() throws Exception {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Class<? extends Activity> activity = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(activity, launcher).setup();
    }
}
