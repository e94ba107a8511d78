package io.dispel.android.hostcomm.body;

/**
 * Project service for desktop.
 */
public class DesktopProject extends Project{

    /**
     * Creates a Desktop Project object to provision for desktop service.
     */
    public DesktopProject() {
        // Desktop requests always carry service "1"; VpnProject uses "2" on the same endpoints.
        super("1");
    }
}
