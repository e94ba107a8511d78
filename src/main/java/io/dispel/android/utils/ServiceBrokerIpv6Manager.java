/*
 * Manages calls to the service broker over HTTPS on port 8001 as a process-wide singleton, and
 * holds the VPN exit point list and selected exit point for other code. setCaCertHttpClient is the
 * setup step: it drops the cached adapter, interceptor and service, stores the CA certificate in
 * settings, and builds a rest adapter on an OkHttp client that checks server certificates through
 * DispelTrustManager, verifies the host name against the configured host and retries unsuccessful
 * responses. getServiceBrokerService then lazily creates the Retrofit proxy from whichever adapter
 * is current, and useVpnExitPoint sends an exit point's ip through it.
 */
package io.dispel.android.utils;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

import io.dispel.android.callback.UseExitPointCallbackIfc;
import io.dispel.android.hostcomm.ServiceBrokerApi;
import io.dispel.android.hostcomm.body.ServiceBrokerUseExitPoint;
import io.dispel.android.hostcomm.response.HostData;
import io.dispel.android.hostcomm.response.UseExitPointResponse;
import io.dispel.android.ssl.DispelTrustManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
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

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.client.Response;

/**
 * A singleton manager class used to make API calls to the service broker (ipv6)
 */
public class ServiceBrokerIpv6Manager extends HostManager {
	// Debugging
	private static final String TAG = "ServiceBrokerIpv6Mgr";
	
	private Context context = null;

	private static ServiceBrokerIpv6Manager theInstance = null;

	private String endpointAddress = null;
	/**
	 * Cleared by setCaCertHttpClient so the next getServiceBrokerService call builds a proxy on
	 * the new adapter.
	 */
	private ServiceBrokerApi serviceBrokerService = null;

	private List<HostData> vpnExitPointsHosts = null;
	private HostData selectedExitPoint = null;
	
	public static ServiceBrokerIpv6Manager getInstance() {
		//First time is called, created Singleton instance
		//Each other time is called, returned existing Singleton instance
		if (theInstance == null) {
			theInstance = new ServiceBrokerIpv6Manager();
		}
		return theInstance;
	}

	private ServiceBrokerIpv6Manager() {
	}
	
	/**
	 * Returns the endpoint address used by the service broker api calls
	 */
	@Override
	public String endpointAddress() {
		if (this.endpointAddress == null) {
			this.endpointAddress = "https://";

			int firstSlash = SettingsManager.getInstance().getServiceBrokerIpv6Host().indexOf("/");
			if (firstSlash > 0) { // if no slash found, then ip + no path
				String ip = SettingsManager.getInstance().getServiceBrokerIpv6Host().substring(0, firstSlash);
				String path = SettingsManager.getInstance().getServiceBrokerIpv6Host().substring(firstSlash);
				this.endpointAddress += ip + ":8001" + path;
			} else {
				this.endpointAddress += SettingsManager.getInstance().getServiceBrokerIpv6Host() + ":8001";
			}
		}

		return this.endpointAddress;
	}

	/**
	 * No auth header or reissue logic here: only the exit point's ip is sent, and the response or
	 * RetrofitError goes straight to cb.
	 */
	public void useVpnExitPoint(HostData vpnExitPoint, final UseExitPointCallbackIfc cb) {
		ServiceBrokerUseExitPoint serviceBrokerUseExitPoint = new ServiceBrokerUseExitPoint(vpnExitPoint.ip);
		ServiceBrokerApi serviceBrokerService = this.getServiceBrokerService();
		serviceBrokerService.useVpnExitPoint(serviceBrokerUseExitPoint, new Callback<UseExitPointResponse>() {

			@Override
			public void success(UseExitPointResponse useExitPointResponse,
					Response response) {
				cb.complete(useExitPointResponse, null);
			}
			
			@Override
			public void failure(RetrofitError error) {
				cb.complete(null, error);
			}
		});
		
	}


	public void setCaCertHttpClient(String caCert) {
		// All three are cleared before the new client is built, so nothing created on the previous
		// adapter or interceptor survives the certificate change.
		this.setRestAdapter(null);
		this.setRequestInterceptor(null);
		this.setServiceBrokerService(null);
		
		SettingsManager.getInstance().setServiceBrokerCaCert(caCert);

		ServiceBrokerOKClient serviceBrokerOKClient = new ServiceBrokerOKClient(caCert);
		// Accepts a TLS session only when the hostname equals the whole configured IPv6 host
		// string; any other name fails verification.
		serviceBrokerOKClient.setHostnameVerifier(new HostnameVerifier() {
			@Override
			public boolean verify(String hostname, SSLSession sslSession) {
				return SettingsManager.getInstance().getServiceBrokerIpv6Host().compareTo(hostname) == 0;
			}
		});

		serviceBrokerOKClient.interceptors().add(new Interceptor() {
			@Override
			public com.squareup.okhttp.Response intercept(Chain chain) throws IOException {
				Request request = chain.request();

				com.squareup.okhttp.Response response = chain.proceed(request);
				int tryCount = 0;
				// The first attempt plus at most two retries: a request that is unsuccessful three
				// times returns the third response unchanged, and exceptions thrown by proceed are
				// not caught here.
				while (!response.isSuccessful() && tryCount < 2) {

					Log.d("MainActivity", "Request is not successful - " + tryCount);

					tryCount++;

					// retry the request
					response = chain.proceed(request);
				}

				// pass the last response on
				return response;
			}
		});

		// Create a new RestAdapter that uses this client.
		// Recall that RestAdapter does not really do the call until its service is asked to do a call.
		this.getRestAdapter(new OkClient(serviceBrokerOKClient));
	}
	
	/**
	 * Cached after first creation; setCaCertHttpClient discards it, so a proxy made before setup
	 * is replaced by one bound to the new adapter.
	 */
	public ServiceBrokerApi getServiceBrokerService() {
		if (this.serviceBrokerService == null) {
			this.serviceBrokerService = this.getRestAdapter().create(ServiceBrokerApi.class);
		}
		
		return this.serviceBrokerService;
	}


	public void setServiceBrokerService(ServiceBrokerApi serviceBrokerServiceApi) {
		this.serviceBrokerService = serviceBrokerServiceApi;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public List<HostData> getVpnExitPointsHosts() {
		return vpnExitPointsHosts;
	}

	public void setVpnExitPointsHosts(List<HostData> vpnExitPointsHosts) {
		this.vpnExitPointsHosts = vpnExitPointsHosts;
	}


	public HostData getSelectedExitPoint() {
		return selectedExitPoint;
	}
	
	public void setSelectedExitPoint(HostData selectedExitPoint) {
		this.selectedExitPoint = selectedExitPoint;
	}

	/**
	 * Trusts the given base64-encoded CA certificate even though it has not been signed by a well-known public ca chain
	 */
	private class ServiceBrokerOKClient extends OkHttpClient {
		/**
		 * Decodes the base64 CA text, parses it as X.509, stores it as the single "ca" entry of an
		 * empty keystore of the default type, wraps that in DispelTrustManager and installs a TLS
		 * socket factory built from it. If one of the caught exceptions occurs, its stack trace is
		 * printed and the client keeps its default socket factory.
		 */
		public ServiceBrokerOKClient(String caInput) {
			super();

			try {
				CertificateFactory cf = CertificateFactory.getInstance("X.509");

				Certificate ca = cf.generateCertificate(new ByteArrayInputStream(Base64.decode(caInput, Base64.DEFAULT)));
				Log.d(TAG, "ca=" + ((X509Certificate) ca).getSubjectDN());

				// Create a keystore containing our trusted CA
				String keyStoreType = KeyStore.getDefaultType();
				KeyStore keyStore = KeyStore.getInstance(keyStoreType);
				// load(null, null) initializes an empty keystore, which has to happen before
				// setCertificateEntry can be called.
				keyStore.load(null, null);
				keyStore.setCertificateEntry("ca", ca);

				DispelTrustManager dispelTrustManager = new DispelTrustManager(keyStore);

				// Create an SSLContext that uses our TrustManager
				SSLContext sslContext = SSLContext.getInstance("TLS");
				sslContext.init(null, new TrustManager[] { dispelTrustManager }, null);

				// Set the sslSocketFactory
				this.setSslSocketFactory(sslContext.getSocketFactory());
			} catch (CertificateException ce) {
				ce.printStackTrace();
			} catch (NoSuchAlgorithmException nsae) {
				nsae.printStackTrace();
			} catch (KeyManagementException kme) {
				kme.printStackTrace();
			} catch (KeyStoreException kse) {
				kse.printStackTrace();
			} catch (MalformedURLException murle) {
				murle.printStackTrace();
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}

		}
	}
}
