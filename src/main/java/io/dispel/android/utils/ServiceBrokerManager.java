package io.dispel.android.utils;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

import io.dispel.android.callback.ExitPointsCallbackIfc;
import io.dispel.android.callback.UseExitPointCallbackIfc;
import io.dispel.android.hostcomm.ServiceBrokerApi;
import io.dispel.android.hostcomm.body.ServiceBrokerResource;
import io.dispel.android.hostcomm.body.ServiceBrokerUseExitPoint;
import io.dispel.android.hostcomm.response.ExitPointsResponse;
import io.dispel.android.hostcomm.response.HostData;
import io.dispel.android.hostcomm.response.UseExitPointResponse;
import io.dispel.android.ssl.DispelTrustManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.client.Response;

/**
 * It is a singleton class for the service broker communication.
 * A service broker rest API instance is generated and service broker calls are given throw that.
 */
public class ServiceBrokerManager extends HostManager {

    //Tag for the logs
    private static final String TAG = "ServiceBrokerManager";

    //singleton instance
    private static ServiceBrokerManager theInstance = null;

    //context instance
    private Context context;

    //service broker endPointAddress
    private String endpointAddress = null;

    //service broker api instance
    private ServiceBrokerApi serviceBrokerService = null;

    //all vpn exit points list
    private List<HostData> vpnExitPointsHosts = null;

    //selected exit point
    private HostData selectedExitPoint = null;

    /*
     * Constructor for setting the private access for ServiceBrokerManager
     */
    private ServiceBrokerManager() {
    }

    /**
     * @return singleton instance ServiceBrokerManager
     */
    public static ServiceBrokerManager getInstance() {
        //If there is no instance available, create new one
        if (theInstance == null) {
            // Created on first call; every later call returns this same instance, which holds the
            // cached endpoint, api and exit point state.
            theInstance = new ServiceBrokerManager();
        }

        //Return already created instance
        return theInstance;
    }

    /**
     * @return service broker endpoint address
     */
    @Override
    public String endpointAddress() {

        //If endpoint address not found
        //generate from the service broker host and port
        if (endpointAddress == null) {
            endpointAddress = "https://";
            int slashPos = SettingsManager.getInstance().getServiceBrokerHost().indexOf("/");
            // A slash at index 0 is treated the same as no slash, because the host part before it
            // would be empty.
            if (slashPos > 0) {
                String domainAndPort = SettingsManager.getInstance().getServiceBrokerHost().substring(0, slashPos);
                String path = SettingsManager.getInstance().getServiceBrokerHost().substring(slashPos);
                endpointAddress = endpointAddress + domainAndPort + ":8001"
                        + path;
            } else {
                endpointAddress = endpointAddress + SettingsManager.getInstance().getServiceBrokerHost() + ":8001";
            }
        }

        //return the generated address
        return endpointAddress;
    }

    /**
     * Gets available vpn exit points
     *
     * @param callback vpn exit points callback
     */
    public void getVpnExitPoints(final ExitPointsCallbackIfc callback) {

        //Prepare vpn exit point request
        ServiceBrokerResource resource = new ServiceBrokerResource("Exit Point", "Resource");

        //fetch the service broker api instance
        ServiceBrokerApi service = getServiceBrokerService();

        //sends the api request
        service.getVpnExitPoints(resource, new Callback<ExitPointsResponse>() {
            // Exactly one argument passed to callback.complete is non-null: the response on
            // success, the RetrofitError on failure.
            @Override
            public void success(ExitPointsResponse exitPointsResponse, Response response) {
                //calls the success callback
                callback.complete(exitPointsResponse, null);
            }

            @Override
            public void failure(RetrofitError error) {
                //calls the failure callback
                callback.complete(null, error);
            }
        });
    }

    /**
     * Use vpn exit point with the given data
     *
     * @param hostData vpn host data
     * @param callback use vpn exit point callback
     */
    public void useVpnExitPoint(HostData hostData, final UseExitPointCallbackIfc callback) {

        //Prepare api request
        ServiceBrokerUseExitPoint resource = new ServiceBrokerUseExitPoint(hostData.ip);

        //fetch service broker api instance
        ServiceBrokerApi service = getServiceBrokerService();

        //send use vpn exit point request with the service broker api
        service.useVpnExitPoint(resource, new Callback<UseExitPointResponse>() {
            // As with getVpnExitPoints, callback.complete gets either the response or the error,
            // never both. hostData must be non-null, and only its ip field is sent.
            @Override
            public void success(UseExitPointResponse exitPointsResponse, Response response) {
                //call success callback
                callback.complete(exitPointsResponse, null);
            }

            @Override
            public void failure(RetrofitError error) {
                //call failure callback
                callback.complete(null, error);
            }
        });
    }

    /**
     * Sets service broker rest api instance parameters.
     * CA certificate and other settings before the api call
     *
     * @param caCert certificate Ca certificate
     */
    public void setCaCertHttpClient(String caCert) {
        //reset current rest adapter settings
        setRestAdapter(null);
        // The adapter, interceptor and cached api are cleared together. The next
        // getServiceBrokerService call then builds the api from the adapter created at the end of
        // this method, not from one bound to the previous certificate.
        setRequestInterceptor(null);
        setServiceBrokerService(null);

        //save certificate on settings
        SettingsManager.getInstance().setServiceBrokerCaCert(caCert);

        //Set okhttpclient for service broker
        ServiceBrokerOKClient client = new ServiceBrokerOKClient(caCert);
        // Any non-successful response is retried. There is one call plus at most two retries, so a
        // request can reach the server up to three times. An IOException from proceed is not
        // retried and propagates.
        client.interceptors().add(new Interceptor() {
            @Override
            public com.squareup.okhttp.Response intercept(Chain chain) throws IOException {
                com.squareup.okhttp.Response response;
                Request request = chain.request();

                response = chain.proceed(request);
                // tryCount counts retries, not attempts. The loop stops as soon as a response is
                // successful.
                int tryCount = 0;
                while (!response.isSuccessful() && tryCount < 2) {

                    Log.d("MainActivity", "Request is not successful - " + tryCount);
                    tryCount++;

                    //retry the request
                    response = chain.proceed(request);
                }
                // After the last retry the response is returned as it is, so callers still see the
                // final failure status.
                return response;
            }
        });

        //Set retrofit client api interface to client
        getRestAdapter(new OkClient(client));
    }

    /**
     * @return current Rest Api instance of {@link ServiceBrokerApi}
     */
    public ServiceBrokerApi getServiceBrokerService() {
        // Created lazily from the current rest adapter and cached. setCaCertHttpClient clears it
        // so the next call binds to the new client.
        if (serviceBrokerService == null) {
            serviceBrokerService = getRestAdapter().create(ServiceBrokerApi.class);
        }
        return serviceBrokerService;
    }

    /**
     * Sets service broker rest api instance
     *
     * @param serviceBrokerServiceApi service broker api instance
     */
    public void setServiceBrokerService(ServiceBrokerApi serviceBrokerServiceApi) {
        // Passing null discards the cached api, so getServiceBrokerService creates a fresh one.
        serviceBrokerService = serviceBrokerServiceApi;
    }

    /**
     * Sets context instance
     *
     * @param context activity context
     */
    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * @return vpn exit point list
     */
    public List<HostData> getVpnExitPointsHosts() {
        return vpnExitPointsHosts;
    }

    /**
     * Sets vpn exit points list
     *
     * @param vpnExitPointsHosts vpn exit points list
     */
    public void setVpnExitPointsHosts(List<HostData> vpnExitPointsHosts) {
        this.vpnExitPointsHosts = vpnExitPointsHosts;
    }

    /**
     * @return the active exit point to be used
     */
    public HostData getSelectedExitPoint() {
        return selectedExitPoint;
    }

    /**
     * Sets active exit point
     *
     * @param selectedExitPoint a vpn exit point data
     */
    public void setSelectedExitPoint(HostData selectedExitPoint) {
        this.selectedExitPoint = selectedExitPoint;
    }

    /***
     * Class OkHttpClient implementation for service broker api service initialization
     */
    private class ServiceBrokerOKClient extends OkHttpClient {

        /**
         * Constructor with the certificate string converts it to certificate and
         * creating ssl socket factory with trust manager
         *
         * @param caInput certificate string
         */
        public ServiceBrokerOKClient(String caInput) {
            // Trusts exactly one CA, the one decoded from caInput, through DispelTrustManager. The
            // key store holds no other entry.
            try {
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                Certificate ca;

                // caInput is Base64 text of the encoded certificate. Malformed Base64 throws
                // IllegalArgumentException, which none of the catches below handle, so it reaches
                // the caller of setCaCertHttpClient.
                InputStream inputStream = new ByteArrayInputStream(Base64.decode(caInput, Base64.DEFAULT));
                ca = cf.generateCertificate(inputStream);
                // The cast holds because an X.509 factory produces X509Certificate instances.
                System.out.println("ca=" + ((X509Certificate) ca).getSubjectDN());

                // Create a KeyStore containing our trusted CAs
                String keyStoreType = KeyStore.getDefaultType();
                KeyStore keyStore = KeyStore.getInstance(keyStoreType);
                // Loading with a null stream creates an empty key store. setCertificateEntry
                // throws KeyStoreException on a store that was never loaded.
                keyStore.load(null, null);
                keyStore.setCertificateEntry("ca", ca);

                // Create a TrustManager that trusts the CAs in our KeyStore
                DispelTrustManager trustManager = new DispelTrustManager(keyStore);

                //Init sslcontext with our trustManager
                SSLContext sslContext = SSLContext.getInstance("TLS");
                // Null key managers mean no client certificate is presented. The null random
                // source makes the provider use its default.
                sslContext.init(null, new TrustManager[]{trustManager}, null);

                //Set socket factory with OKHttpClient
                this.setSslSocketFactory(sslContext.getSocketFactory());

            } catch (CertificateException e) {
                // If any checked exception occurs, the constructor still completes.
                // setSslSocketFactory was then never reached, so the client keeps OkHttp's default
                // socket factory.
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (KeyManagementException e) {
                e.printStackTrace();
            } catch (KeyStoreException e) {
                e.printStackTrace();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
