/*
 * Describes one provisioned service as the backend reports it: ids, state flags, timestamps kept
 * as strings, connection details and credentials. An object can be filled field by field by the
 * JSON converter through the no-argument constructor, or built from explicit values through the
 * long constructor. It can also be copied out of a Gson LinkedTreeMap, the untyped map Gson
 * produces for a JSON object parsed without a target class.
 */
package io.dispel.android.hostcomm.response;

import com.google.gson.internal.LinkedTreeMap;

public class ProjectData {
    public boolean pooled;
    public String build_status;
    public int service_id;
    public int id;
    public String started;
    public String stopped;
    public boolean currently_active;
    public int user_id;
    public int credits_used;
    public int vpn_bandwidth;
    public String created;
    public String wheel;
    public String tag;
    public String job_id;
    public String ip;
    public String port;
    public String username;
    public String password;
    public String ldap_username;
    public String ldap_password;
    public String key;
    public boolean broken;
    public String report;
    public String CA;
    public String CN;
    public String CERT;

    public ProjectData() {}

    /**
     * Parameter order differs from the fields: vpn_bandwidth comes after report rather than after
     * credits_used, so positional calls must follow this list.
     */
    public ProjectData(
            final boolean pooled,
            final String build_status,
            final int service_id,
            final int id,
            final String started,
            final String stopped,
            final boolean currently_active,
            final int user_id,
            final int credits_used,
            final String created,
            final String wheel,
            final String tag,
            final String job_id,
            final String ip,
            final String port,
            final String username,
            final String password,
            final String ldap_username,
            final String ldap_password,
            final String key,
            final boolean broken,
            final String report,
            final int vpn_bandwidth,
            final String CA,
            final String CN,
            final String CERT) {
        this.pooled = pooled;
        this.build_status = build_status;
        this.service_id = service_id;
        this.id = id;
        this.started = started;
        this.stopped = stopped;
        this.currently_active = currently_active;
        this.user_id = user_id;
        this.credits_used = credits_used;
        this.created = created;
        this.wheel = wheel;
        this.tag = tag;
        this.job_id = job_id;
        this.ip = ip;
        this.port = port;
        this.username = username;
        this.password = password;
        this.ldap_username = ldap_username;
        this.ldap_password = ldap_password;
        this.key = key;
        this.broken = broken;
        this.report = report;
        this.vpn_bandwidth = vpn_bandwidth;
        this.CA = CA;
        this.CN = CN;
        this.CERT = CERT;
    }

    /**
     * Copies each key of the map into the field of the same name. Keys missing from the map leave
     * String fields null.
     */
    public ProjectData(LinkedTreeMap projectResponse){
        // pooled, currently_active and broken are unboxed from Boolean, so each of those keys must
        // hold a JSON true or false. A missing or null value throws NullPointerException.
        pooled = (Boolean) projectResponse.get("pooled");
        build_status = (String) projectResponse.get("build_status");
        // Gson parses JSON numbers in untyped maps as Double
        if(projectResponse.get("service_id") != null)
            service_id = ((Double) projectResponse.get("service_id")).intValue();
        // Like service_id, each numeric key is checked for null first, so an absent key leaves its
        // field at 0. intValue truncates toward zero, so 12.0 gives 12 and 7.9 gives 7.
        if(projectResponse.get("id") != null)
            id = ((Double) projectResponse.get("id")).intValue();
        // String fields are cast directly. An absent key yields null, but a value Gson parsed as a
        // number or boolean throws ClassCastException.
        started = (String) projectResponse.get("started");
        stopped = (String) projectResponse.get("stopped");
        currently_active = (Boolean) projectResponse.get("currently_active");
        if(projectResponse.get("user_id") != null)
            user_id = ((Double) projectResponse.get("user_id")).intValue();
        if(projectResponse.get("credits_used") != null)
            credits_used = ((Double) projectResponse.get("credits_used")).intValue();
        if(projectResponse.get("vpn_bandwidth") != null)
            vpn_bandwidth = ((Double) projectResponse.get("vpn_bandwidth")).intValue();
        created = (String) projectResponse.get("created");
        wheel = (String) projectResponse.get("wheel");
        tag = (String) projectResponse.get("tag");
        job_id = (String) projectResponse.get("job_id");
        ip = (String) projectResponse.get("ip");
        port = (String) projectResponse.get("port");
        username = (String) projectResponse.get("username");
        password = (String) projectResponse.get("password");
        ldap_username = (String) projectResponse.get("ldap_username");
        ldap_password = (String) projectResponse.get("ldap_password");
        key = (String) projectResponse.get("key");
        broken = (Boolean) projectResponse.get("broken");
        report = (String) projectResponse.get("report");
        CA = (String) projectResponse.get("CA");
        CN = (String) projectResponse.get("CN");
        CERT = (String) projectResponse.get("CERT");
    }
}
