/* Stand-in for the Reservoir library's put callback (see Reservoir). */
package com.anupcowkur.reservoir;

public interface ReservoirPutCallback {
    void onSuccess();

    void onFailure(Exception e);
}
