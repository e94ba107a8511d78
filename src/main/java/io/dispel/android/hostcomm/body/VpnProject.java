/*
 * Project body preset to service "2" that also sends a CN string.
 */
package io.dispel.android.hostcomm.body;

public class VpnProject extends Project{
    public String CN;

    public VpnProject(String CN){
        super("2");
        this.CN = CN;
    }
}
