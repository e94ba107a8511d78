/*
 * One service in a ServicesResponse, with an int id and type, port, friendly_name and short_name
 * strings. port is text here too and must be parsed before numeric use.
 */
package io.dispel.android.hostcomm.response;

public class ServiceData {
    public int id;
    public String type;
    public String port;
    public String friendly_name;
    public String short_name;

    public ServiceData() {}

    public ServiceData(
            final int id,
            final String type,
            final String port,
            final String friendly_name,
            final String short_name) {
        this.id = id;
        this.type = type;
        this.port = port;
        this.friendly_name = friendly_name;
        this.short_name = short_name;
    }
}
