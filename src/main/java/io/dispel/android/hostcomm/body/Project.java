/*
 * Base request body whose service string selects the service kind: DesktopProject sets "1" and
 * VpnProject sets "2".
 */
package io.dispel.android.hostcomm.body;

/**
 * Project parent class.
 */
public class Project {
    public String service;

    public Project(){}

    public Project(String service){
        this.service = service;
    }
}
