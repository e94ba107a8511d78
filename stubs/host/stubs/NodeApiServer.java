/*
 * Stand-in for the node API and login server (and the billing service behind them): every answer
 * is computed from its state, the accounts the run creates, the tokens it issued, the computers
 * and VPN certificates it provisioned, and a small pool of computers. Accounts start unpaid: no
 * subscription and no credits, so no VPN and no computer; only a test's own call (subscribe,
 * addCredits) changes that.
 */
package stubs;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class NodeApiServer extends JsonServer {

    public static final String DESKTOP_SERVICE = "Throwaway Desktop";
    public static final String VPN_SERVICE = "Private Tunnel";
    public static final int POOL_SIZE = 2;
    /** The one plan: 10 GB a month of private connection, 600 minutes of computers. */
    public static final int PLAN_ID = 7;
    public static final int PLAN_BANDWIDTH_GB = 10;

    /** One account of the run. */
    public static class Account {
        public final int id;
        public final String email;
        final String password;
        final int billingDay;
        public int subscriptionId = 0;
        public int credits = 0;
        public double bandwidthUsedMb = 0;
        public Map<String, Object> computer = null;
        public final List<String> vpnNames = new ArrayList<>();

        Account(int id, String email, String password, int billingDay) {
            this.id = id;
            this.email = email;
            this.password = password;
            this.billingDay = billingDay;
        }
    }

    private final StubCa ca;
    private final String vpnEntry;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Account> tokens = new HashMap<>();
    private int pooled = POOL_SIZE;
    private int nextId = 1;

    public NodeApiServer(StubCa ca, String vpnEntry) {
        this.ca = ca;
        this.vpnEntry = vpnEntry;
    }

    // ---- what a test may do: the billing side and the server's own events ----

    public synchronized Account createAccount(String email, String password) {
        Account account = new Account(nextId++, email, password, Calendar.getInstance().get(Calendar.DAY_OF_MONTH) % 28 + 1);
        accounts.put(email, account);
        return account;
    }

    public synchronized void subscribe(String email) {
        accounts.get(email).subscriptionId = PLAN_ID;
    }

    public synchronized void cancelSubscription(String email) {
        accounts.get(email).subscriptionId = 0;
    }

    public synchronized void addCredits(String email, int credits) {
        accounts.get(email).credits += credits;
    }

    public synchronized void useBandwidth(String email, double megabytes) {
        accounts.get(email).bandwidthUsedMb += megabytes;
    }

    /** The server forgets every token it gave this account, as when they expire. */
    public synchronized void expireTokens(String email) {
        tokens.values().removeIf(account -> account.email.equals(email));
    }

    /** Each run starts with a full pool of computers. */
    public synchronized void fillPool() {
        pooled = POOL_SIZE;
    }

    public synchronized Account account(String email) {
        return accounts.get(email);
    }

    // ---- the API ----

    @Override
    protected Answer answer(String method, String path, String authorization, JsonObject body) {
        if (path.equals("/login")) {
            return login(body);
        }
        if (path.equals("/logout")) {
            return new Answer(200, map("success", "true", "status", 200));
        }
        if (path.equals("/api/services")) {
            return new Answer(200, map("services", List.of(
                    map("id", 1, "type", "desktop", "port", "443", "friendly_name", DESKTOP_SERVICE, "short_name", "desktop"),
                    map("id", 2, "type", "vpn", "port", "1194", "friendly_name", VPN_SERVICE, "short_name", "vpn"))));
        }
        if (path.equals("/api/subscriptions")) {
            return new Answer(200, map("subscriptions", List.of(map("id", PLAN_ID, "name", "Monthly",
                    "computing_minute_allowance", 600, "bandwidth_allowance", PLAN_BANDWIDTH_GB,
                    "computing_overage_price", "0.10", "bandwidth_overage_price", "1.00",
                    "monthly_price", "9.99", "description", "Monthly plan"))));
        }
        Account account = authorization == null || !authorization.startsWith("Bearer ") ? null
                : tokens.get(authorization.substring("Bearer ".length()));
        if (account == null) {
            return new Answer(401, error("Unauthorized"));
        }
        if (path.startsWith("/api/users/")) {
            if (!path.equals("/api/users/" + account.id)) {
                return new Answer(403, error("Not your user"));
            }
            return new Answer(200, map("user", user(account), "success", true, "status", 200));
        }
        if (path.equals("/api/check-pooled/1")) {
            return new Answer(200, map("success", pooled > 0 ? "true" : "", "message", pooled + " pooled",
                    "failure", pooled > 0 ? "" : "none pooled", "status", 200));
        }
        if (path.equals("/api/active-service")) {
            return new Answer(200, map("success", "true", "results", account.computer == null ? null : List.of(account.computer), "status", 200));
        }
        boolean vpn = body != null && "2".equals(body.get("service").getAsString());
        if (path.equals("/api/provision-service")) {
            return vpn ? provisionVpn(account) : provisionComputer(account);
        }
        if (path.equals("/api/remove-service")) {
            return vpn ? removeVpn(account, body.get("CN").getAsString()) : removeComputer(account);
        }
        return new Answer(404, error("No such path: " + path));
    }

    private Answer login(JsonObject body) {
        Account account = accounts.get(body.get("email").getAsString());
        if (account == null || !account.password.equals(body.get("password").getAsString())) {
            // a refusal names no one: currentUser is an empty user
            return new Answer(200, map("success", false, "currentUser", base64("{}")));
        }
        String token = hex(16);
        tokens.put(token, account);
        return new Answer(200, map("success", true, "token", token, "currentUser", base64(GSON.toJson(user(account)))));
    }

    private Map<String, Object> user(Account account) {
        boolean subscribed = account.subscriptionId == PLAN_ID;
        double vpnRemaining = subscribed ? Math.max(0, PLAN_BANDWIDTH_GB * 1024 - account.bandwidthUsedMb) : 0;
        return map("id", account.id, "email", account.email, "credits", account.credits,
                "bandwidth_used", account.bandwidthUsedMb, "computing_minutes_used", 0,
                "subscription_id", account.subscriptionId, "credit_reserve", "0",
                "bill_28_days", account.billingDay, "bill_29_days", account.billingDay,
                "bill_30_days", account.billingDay, "bill_31_days", account.billingDay,
                "can_build_vpn", vpnRemaining > 0, "vpn_usage_remaining", vpnRemaining,
                "can_build_desktop", account.credits > 0, "desktop_usage_remaining", account.credits,
                "intercom_android_hash", hex(8), "validated_email", true);
    }

    private Answer provisionComputer(Account account) {
        if (account.credits <= 0) {
            return new Answer(402, error("No credits left"));
        }
        if (pooled == 0) {
            return new Answer(503, error("No computer is ready"));
        }
        if (account.computer == null) {
            pooled--;
            account.computer = map("pooled", false, "build_status", "running", "service_id", 1, "id", nextId++,
                    "currently_active", true, "user_id", account.id, "credits_used", 0, "ip", "127.0.0.1",
                    "port", "443", "username", "user" + account.id, "password", hex(6), "key", hex(8), "broken", false);
        }
        return new Answer(200, map("project", account.computer));
    }

    private Answer removeComputer(Account account) {
        if (account.computer == null) {
            return new Answer(200, map("success", false, "results", map("success", false, "message", "No computer running")));
        }
        String id = String.valueOf(account.computer.get("id"));
        account.computer = null;
        pooled++;
        return new Answer(200, map("success", true, "results", map("success", true, "message", "Stopped", "results", id)));
    }

    private Answer provisionVpn(Account account) throws IllegalStateException {
        if (account.subscriptionId != PLAN_ID || account.bandwidthUsedMb >= PLAN_BANDWIDTH_GB * 1024) {
            return new Answer(200, map("success", "", "message", "This account has no private connection", "requestStatus", "refused"));
        }
        String name = "client" + account.id + "-" + hex(4);
        try {
            String[] certAndKey = ca.clientPem("O=Stand-in VPN, CN=" + name);
            account.vpnNames.add(name);
            return new Answer(200, map("success", "true", "message", "", "requestStatus", "provisioned", "results",
                    map("cert", base64(certAndKey[0]), "key", base64(certAndKey[1]),
                            "ca", base64(StubCa.pem(ca.caCert)), "entry", vpnEntry)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private Answer removeVpn(Account account, String name) {
        if (!account.vpnNames.remove(name)) {
            return new Answer(404, map("success", "", "error", map("message", "No VPN named " + name)));
        }
        return new Answer(200, map("success", "true", "message", name + " removed"));
    }

    private String hex(int bytes) {
        byte[] data = new byte[bytes];
        random.nextBytes(data);
        StringBuilder text = new StringBuilder();
        for (byte b : data) {
            text.append(String.format("%02x", b));
        }
        return text.toString();
    }

    private static String base64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }
}
