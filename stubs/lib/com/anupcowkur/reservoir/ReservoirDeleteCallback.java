/* Stand-in for the Reservoir library's delete callback (see Reservoir). */
package com.anupcowkur.reservoir;

public interface ReservoirDeleteCallback {
    void onSuccess();

    void onFailure(Exception e);
}
