/*
 * Holds the five string fields of a VPN results payload; the no-argument constructor lets a
 * reflective JSON decoder create the object and then set the public fields by name.
 */
package io.dispel.android.hostcomm.response;

public class VpnResponseResultsData
{
    public String cert;
    public String ca;
    public String key;
    public String entry;
    public String config;

    public VpnResponseResultsData(final String cert, final String ca, final String key,
                                  final String entry, final String config)
    {

        this.cert = cert;
        this.ca = ca;
        this.key = key;
        this.entry = entry;
        this.config = config;
    }

    public VpnResponseResultsData()
    {
    }
}
