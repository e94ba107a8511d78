/*
 * Retrofit 1 interface describing the node backend's REST calls. Retrofit generates the
 * implementation at runtime. Each void method ends in a Callback, so it runs asynchronously and
 * hands either the parsed response class or the error to that callback. Every call except
 * loginUser and logoutUser takes the Authorization header value as a plain String argument, so the
 * caller must supply it on each request. Request bodies such as User, DesktopProject, Project and
 * VpnProject are serialized to JSON, and replies are parsed into the classes of the response
 * package.
 */
package io.dispel.android.hostcomm;

import io.dispel.android.hostcomm.body.DesktopProject;
import io.dispel.android.hostcomm.body.Project;
import io.dispel.android.hostcomm.body.User;
import io.dispel.android.hostcomm.body.VpnProject;
import io.dispel.android.hostcomm.response.ActiveProjectResponse;
import io.dispel.android.hostcomm.response.DesktopResourcesResponse;
import io.dispel.android.hostcomm.response.GetSubscriptionsResponse;
import io.dispel.android.hostcomm.response.GetVpnResponse;
import io.dispel.android.hostcomm.response.LoginResponse;
import io.dispel.android.hostcomm.response.LogoutResponse;
import io.dispel.android.hostcomm.response.RemoveProjectResponse;
import io.dispel.android.hostcomm.response.ServicesResponse;
import io.dispel.android.hostcomm.response.StartDisposableComputerResponse;
import io.dispel.android.hostcomm.response.StopDisposableComputerResponse;
import io.dispel.android.hostcomm.response.SubscriptionResponse;
import io.dispel.android.hostcomm.response.UserResponse;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.POST;
import retrofit.http.Path;

public interface NodeApi {

    /**
     * Sent without an Authorization header. The reply's currentUser string is decoded later, on
     * demand, by LoginResponse.getCurrentUserObject.
     */
    @POST("/login")
    void loginUser(
            @Body final User body,
            Callback<LoginResponse> callback);

    @GET("/logout")
    void logoutUser(Callback<LogoutResponse> callback);

    /**
     * The id argument fills the {id} path segment, so an id of 5 requests /api/users/5.
     */
    @GET("/api/users/{id}")
    void currentUser(
            @Path("id") int id,
            @Header("Authorization") String auth,
            Callback<UserResponse> callback);

    @GET("/api/services")
    void getServices(
            @Header("Authorization") String auth,
            Callback<ServicesResponse> callback);

    @GET("/api/subscriptions/{id}")
    void getSubscription(
            @Path("id") int id,
            @Header("Authorization") String auth,
            Callback<SubscriptionResponse> callback);

    @GET("/api/subscriptions")
    void getSubscriptions(
            @Header("Authorization") String auth,
            Callback<GetSubscriptionsResponse> callback);

    /**
     * The path is fixed and no id is taken, so every call requests /api/check-pooled/1.
     */
    @GET("/api/check-pooled/1")
    void desktopResources(
            @Header("Authorization") String auth,
            Callback<DesktopResourcesResponse> callback);

    /**
     * Shares /api/provision-service with getVpn. The body's service field tells the two apart:
     * DesktopProject sends "1" here and VpnProject sends "2" there.
     */
    @POST("/api/provision-service")
    void startDisposableComputer(
            @Body final DesktopProject project,
            @Header("Authorization") String auth,
            Callback<StartDisposableComputerResponse> callback);

    /**
     * Posts to /api/remove-service with no body, unlike stopVpn, which sends a VpnProject.
     */
    @POST("/api/remove-service")
    void stopDisposableComputer(
            @Header("Authorization") String auth,
            Callback<StopDisposableComputerResponse> callback);

    @POST("/api/active-service")
    void activeProject(
            @Body final Project project,
            @Header("Authorization") String auth,
            Callback<ActiveProjectResponse> callback);

    @POST("/api/provision-service")
    void getVpn(
            @Body final VpnProject project,
            @Header("Authorization") String auth,
            Callback<GetVpnResponse> callback);

    @POST("/api/remove-service")
    void stopVpn(
            @Body final VpnProject project,
            @Header("Authorization") String auth,
            Callback<RemoveProjectResponse> callback);

}
