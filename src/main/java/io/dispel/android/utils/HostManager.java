/*
 * Gives host-specific managers one lazily built Retrofit RestAdapter per instance, aimed at the
 * address returned by the subclass's endpointAddress and sending every request through a shared
 * interceptor. The first getRestAdapter call fixes the endpoint, client and interceptor; later
 * calls return the same adapter until setRestAdapter replaces it.
 */
package io.dispel.android.utils;

import com.squareup.okhttp.OkHttpClient;

import java.util.concurrent.TimeUnit;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.client.OkClient;

public abstract class HostManager
{
    private RequestInterceptor requestInterceptor;
    private RestAdapter restAdapter;

    public abstract String endpointAddress();

    public RestAdapter getRestAdapter()
    {
        if (restAdapter == null)
        {
            OkHttpClient okHttpClient = new OkHttpClient();
            // Read and connect timeouts are each 45 seconds, so a stalled request can take up to
            // 45 seconds to connect and 45 seconds more per read before Retrofit reports failure.
            okHttpClient.setReadTimeout(45, TimeUnit.SECONDS);
            okHttpClient.setConnectTimeout(45, TimeUnit.SECONDS);
            restAdapter = new RestAdapter.Builder()
                    .setEndpoint(endpointAddress())
                    .setClient(new OkClient(okHttpClient))
                    .setRequestInterceptor(getRequestInterceptor())
                    .build();
        }
        return restAdapter;
    }

    /**
     * The supplied client is used only when no adapter exists yet; otherwise the cached adapter is
     * returned and okClient is ignored.
     */
    public RestAdapter getRestAdapter(OkClient okClient)
    {
        if(restAdapter == null)
        {
            restAdapter = new RestAdapter.Builder()
                    .setEndpoint(endpointAddress())
                    .setClient(okClient)
                    .setRequestInterceptor(getRequestInterceptor())
                    .build();
        }
        return restAdapter;
    }

    public void setRestAdapter(RestAdapter restAdapter)
    {
        this.restAdapter = restAdapter;
    }

    /**
     * The interceptor adds a JSON Content-Type header to every request made through the adapter.
     */
    public RequestInterceptor getRequestInterceptor()
    {
        if (requestInterceptor == null)
        {
            requestInterceptor = new RequestInterceptor()
            {
                @Override
                public void intercept(RequestFacade request)
                {
                    request.addHeader("Content-Type", "application/json");
                }
            };
        }
        return requestInterceptor;
    }

    /**
     * The builder takes the interceptor when the adapter is built, so setting a new one later only
     * takes effect for an adapter built after a setRestAdapter(null) call.
     */
    public void setRequestInterceptor(RequestInterceptor requestInterceptor)
    {
        this.requestInterceptor = requestInterceptor;
    }
}
