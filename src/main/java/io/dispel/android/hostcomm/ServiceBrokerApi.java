/*
 * Retrofit interface for the service broker. Both calls POST to the base path "/", so only the
 * JSON body differs between them. One call fetches VPN exit points as an ExitPointsResponse, and
 * the other selects an exit point and is answered by a UseExitPointResponse.
 */
package io.dispel.android.hostcomm;

import io.dispel.android.hostcomm.body.ServiceBrokerResource;
import io.dispel.android.hostcomm.body.ServiceBrokerUseExitPoint;
import io.dispel.android.hostcomm.response.ExitPointsResponse;
import io.dispel.android.hostcomm.response.UseExitPointResponse;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.POST;

public interface ServiceBrokerApi {

    @POST("/")
    void getVpnExitPoints(
            @Body final ServiceBrokerResource body,
            Callback<ExitPointsResponse> callback);

    @POST("/")
    void useVpnExitPoint(
            @Body final ServiceBrokerUseExitPoint body,
            Callback<UseExitPointResponse> callback);
}
