/*
 * Wraps the NodeApi REST service as a process-wide singleton that talks to the configured node
 * host over HTTPS on port 443 and caches what it learns about the user's disposable computer. Each
 * request method builds a Bearer value from CredentialsManager and issues an asynchronous Retrofit
 * call. On success it resets the shared retry counter, updates the cached credits, active project
 * or silentComputerStatus where relevant, and hands the response and any error to the caller's
 * callback. On failure every request method goes through needToReissueCall, which refreshes the
 * token on a 401 and reruns the same method while the shared counter stays below four.
 * getDesktopResources reads activeProjectData and numberOfCredits, so its status is only as
 * current as the latest getActiveProject and getCurrentUser results.
 */
package io.dispel.android.utils;

import android.content.Context;
import android.util.Log;

import io.dispel.android.R;
import io.dispel.android.callback.ActiveProjectCallbackIfc;
import io.dispel.android.callback.DesktopResourcesCallbackIfc;
import io.dispel.android.callback.FinishedCallbackIfc;
import io.dispel.android.callback.GetServicesCallbackIfc;
import io.dispel.android.callback.GetSubscriptionsCallbackIfc;
import io.dispel.android.callback.GetVpnCallbackIfc;
import io.dispel.android.callback.NewAuthTokenCallbackIfc;
import io.dispel.android.callback.RemoveProjectCallbackIfc;
import io.dispel.android.callback.StartDisposableComputerCallbackIfc;
import io.dispel.android.callback.StopDisposableComputerCallbackIfc;
import io.dispel.android.callback.UserCallbackIfc;
import io.dispel.android.exception.AccountNotAuthorizedForVpnException;
import io.dispel.android.exception.DispelException;
import io.dispel.android.exception.InvalidAccountException;
import io.dispel.android.hostcomm.NodeApi;
import io.dispel.android.hostcomm.body.DesktopProject;
import io.dispel.android.hostcomm.body.VpnProject;
import io.dispel.android.hostcomm.response.ActiveProjectResponse;
import io.dispel.android.hostcomm.response.DesktopResourcesResponse;
import io.dispel.android.hostcomm.response.GetSubscriptionsResponse;
import io.dispel.android.hostcomm.response.GetVpnResponse;
import io.dispel.android.hostcomm.response.ProjectData;
import io.dispel.android.hostcomm.response.RemoveProjectResponse;
import io.dispel.android.hostcomm.response.ServicesResponse;
import io.dispel.android.hostcomm.response.StartDisposableComputerResponse;
import io.dispel.android.hostcomm.response.StopDisposableComputerResponse;
import io.dispel.android.hostcomm.response.UserResponse;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class NodeApiManager extends HostManager {
	// Debugging
	private static final String TAG = "NodeApiManager";

	private static final String NodeApiUnauthorized = "Unauthorized";

	/**
	 * Used only to look up error message strings in getCurrentUser and getVpn; setContext has to
	 * run before a response reaches those branches, or the lookup dereferences null.
	 */
	private Context context = null;

	/**
	 * Created lazily on the first getInstance call and kept for the life of the process, so the
	 * cached fields below are shared by every caller.
	 */
	private static NodeApiManager theInstance = null;
	
	/**
	 * Built once by endpointAddress() and then reused, so a host changed in SettingsManager
	 * afterwards is not picked up by this instance.
	 */
	private String endpointAddress = null;
	private NodeApi nodeApiService = null;
	/**
	 * Only set and read through setVpnResponse and getVpnResponse; getVpn does not store its
	 * result here.
	 */
	private GetVpnResponse vpnResponse;

	/**
	 * Failure count shared by all request methods: incremented before each retry decision and
	 * reset to 0 on any success or when a call gives up.
	 */
	private int retroRetry = 0;

	public enum SilentComputerStatus {
		SilentComputerStatusBuilding,
		SilentComputerStatusAvailable,
		SilentComputerStatusAvailableButOutOfCredits,
		SilentComputerStatusRunning
	}
	/**
	 * Stays null until getDesktopResources, getActiveProject or startDisposableComputer sets it;
	 * getCurrentUser only switches between Available and AvailableButOutOfCredits and leaves a
	 * null or other value alone.
	 */
	public SilentComputerStatus silentComputerStatus;

	public ProjectData activeProjectData;
	/**
	 * Last credit count from getCurrentUser; the initial 0 makes getDesktopResources report
	 * AvailableButOutOfCredits until a user response arrives.
	 */
	public int numberOfCredits = 0;

	public static NodeApiManager getInstance() {
		if (theInstance == null) {
			theInstance = new NodeApiManager();
		}
		return theInstance;
	}

	private NodeApiManager() {
	}

	@Override
	public String endpointAddress() {
		if (this.endpointAddress == null) {
			this.endpointAddress = "https://";

			int firstSlash = SettingsManager.getInstance().getNodeApiHost().indexOf("/");
			if (firstSlash>0) {			// if no slash found, then ip + no path
				String ip = SettingsManager.getInstance().getNodeApiHost().substring(0,firstSlash);
				String path = SettingsManager.getInstance().getNodeApiHost().substring(firstSlash);
				this.endpointAddress += ip + ":443" + path;
			}
			else {
				this.endpointAddress += SettingsManager.getInstance().getNodeApiHost() + ":443";
			}
		}

		return this.endpointAddress;
	}

	public void getSubscriptions(final GetSubscriptionsCallbackIfc callback) {
		// The header value is rebuilt on every invocation, including reissues, so a call reissued
		// after a token refresh reads the token again.
		String authToken = this.getAuthToken();

		this.getNodeApiService().getSubscriptions(authToken,new Callback<GetSubscriptionsResponse>() {
			@Override
			public void success(GetSubscriptionsResponse subscriptionsResponse,Response response) {
				// Actually, Response is never used.  Any status response that's not 2xx will go to the failure callback below.
				NodeApiManager.this.retroRetry = 0;
				callback.complete(subscriptionsResponse,null);
			}

			@Override
			public void failure(final RetrofitError error) {
				// The pre-increment means the first failure passes 1; a 401 is reissued only while
				// the count is below 4, so at most three reissues happen before the error goes to
				// the callback.
				NodeApiManager.this.needToReissueCall(error,++NodeApiManager.this.retroRetry,new FinishedCallbackIfc() {
					@Override
					public void finished(boolean reissue) {
						// Reissuing calls the public method again with the same callback, and only
						// the attempt that succeeds or gives up calls complete, so the caller
						// hears back once.
						if (reissue) {
							NodeApiManager.this.getSubscriptions(callback);
						} else {
							NodeApiManager.this.retroRetry = 0;
							callback.complete(null,error);
						}
					}
				});
			}
		});
	}

	public void getServices(final GetServicesCallbackIfc callback) {
		String authToken = this.getAuthToken();

		this.getNodeApiService().getServices(authToken,new Callback<ServicesResponse>() {
			@Override
			public void success(ServicesResponse servicesResponse,Response response) {
				// Actually, Response is never used.  Any status response that's not 2xx will go to the failure callback below.
				NodeApiManager.this.retroRetry = 0;
				callback.complete(servicesResponse,null);
			}

			@Override
			public void failure(final RetrofitError error) {
				NodeApiManager.this.needToReissueCall(error,++NodeApiManager.this.retroRetry,new FinishedCallbackIfc() {
					@Override
					public void finished(boolean reissue) {
						if (reissue) {
							NodeApiManager.this.getServices(callback);
						} else {
							NodeApiManager.this.retroRetry = 0;
							callback.complete(null,error);
						}
					}
				});
			}
		});
	}

	public void getCurrentUser(final UserCallbackIfc callback) {
		String authToken = this.getAuthToken();
		final int userId = CredentialsManager.getInstance().userId();
		this.getNodeApiService().currentUser(userId, authToken, new Callback<UserResponse>() {
			@Override
			public void success(UserResponse userResponse, Response response) {
				// Actually, Response is never used.  Any status response that's not 2xx will go to the failure callback below.
				NodeApiManager.this.retroRetry = 0;
				Exception ex = null;

				// A success body without a user is reported as an error alongside the response,
				// and credits and status are left untouched.
				if (userResponse.user == null) {
					ex = new DispelException(NodeApiManager.this.context.getString(R.string.invalid_user_id));
					Log.e(TAG,"Invalid User Id",ex);
				}
				else {
					NodeApiManager.this.numberOfCredits = userResponse.user.credits;
					// Only these two statuses are toggled: credits 0 while Available becomes
					// AvailableButOutOfCredits, credits 5 while AvailableButOutOfCredits returns
					// to Available, and Building or Running are kept as they are.
					if (NodeApiManager.this.numberOfCredits <= 0 && NodeApiManager.this.silentComputerStatus == SilentComputerStatus.SilentComputerStatusAvailable) {
						NodeApiManager.this.silentComputerStatus = SilentComputerStatus.SilentComputerStatusAvailableButOutOfCredits;
					}
					else if (NodeApiManager.this.numberOfCredits > 0 && NodeApiManager.this.silentComputerStatus == SilentComputerStatus.SilentComputerStatusAvailableButOutOfCredits) {
						NodeApiManager.this.silentComputerStatus = SilentComputerStatus.SilentComputerStatusAvailable;
					}



					// An invalid account still delivers the response with credits and status
					// already updated, plus an InvalidAccountException carrying the server's
					// message.
					if (!userResponse.user.validAccount) {
						String message = userResponse.user.invalidAccountMessage;
						Log.e(TAG,"Server responded that user account is not valid: "+message);
						ex = new InvalidAccountException(message);
					}
				}

				callback.complete(userResponse,ex);
			}

			@Override
			public void failure(final RetrofitError error) {
				NodeApiManager.this.needToReissueCall(error,++NodeApiManager.this.retroRetry,new FinishedCallbackIfc() {
					@Override
					public void finished(boolean reissue) {
						if (reissue) {
							NodeApiManager.this.getCurrentUser(callback);
						} else {
							NodeApiManager.this.retroRetry = 0;
							callback.complete(null,error);
						}
					}
				});
			}
		});
	}

	public void getActiveProject(final ActiveProjectCallbackIfc callback) {
		String authToken = this.getAuthToken();

		DesktopProject p = new DesktopProject();

		this.getNodeApiService().activeProject(p,authToken,new Callback<ActiveProjectResponse>() {
			@Override
			public void success(ActiveProjectResponse activeProjectResponse,Response response) {
				// Actually, Response is never used.  Any status response that's not 2xx will go to the failure callback below.
				NodeApiManager.this.retroRetry = 0;
				Exception ex = null;

				// A null results clears the cached project. A present one is kept as the active
				// project and marks the computer running.
				if (activeProjectResponse.results == null) {
					NodeApiManager.this.activeProjectData = null;
				}
				else {
					// Only the first entry of results is cached; with an empty success string the
					// previous activeProjectData and status stay as they were.
					if (activeProjectResponse.success.length() > 0) {
						NodeApiManager.this.activeProjectData = activeProjectResponse.results.get(0);
						NodeApiManager.this.silentComputerStatus = SilentComputerStatus.SilentComputerStatusRunning;
					}
				}

				callback.complete(activeProjectResponse,ex);
			}

			@Override
			public void failure(final RetrofitError error) {
				NodeApiManager.this.needToReissueCall(error,++NodeApiManager.this.retroRetry,new FinishedCallbackIfc() {
					@Override
					public void finished(boolean reissue) {
						if (reissue) {
							NodeApiManager.this.getActiveProject(callback);
						} else {
							NodeApiManager.this.retroRetry = 0;
							callback.complete(null,error);
						}
					}
				});
			}
		});
	}

	public void getDesktopResources(final DesktopResourcesCallbackIfc callback) {
		String authToken = this.getAuthToken();

		this.getNodeApiService().desktopResources(authToken,new Callback<DesktopResourcesResponse>() {
			@Override
			public void success(DesktopResourcesResponse desktopResourcesResponse,Response response) {
				// Actually, Response is never used.  Any status response that's not 2xx will go to the failure callback below.
				NodeApiManager.this.retroRetry = 0;
				Exception ex = null;

				// A non-empty success means resources exist: with no cached project the status is
				// Available, or AvailableButOutOfCredits when numberOfCredits is exactly 0, while
				// a cached project always means Running. Example: non-empty success, no project,
				// credits 0 gives AvailableButOutOfCredits.
				if (desktopResourcesResponse.success != null && desktopResourcesResponse.success.length() > 0) {
					if (NodeApiManager.this.activeProjectData == null) {
						NodeApiManager.this.silentComputerStatus = SilentComputerStatus.SilentComputerStatusAvailable;
						if (NodeApiManager.this.numberOfCredits == 0) {
							NodeApiManager.this.silentComputerStatus = SilentComputerStatus.SilentComputerStatusAvailableButOutOfCredits;
						}
					}
					else {
						NodeApiManager.this.silentComputerStatus = SilentComputerStatus.SilentComputerStatusRunning;
					}
				}
				else {
					// Without a success string the computer counts as still Building unless a
					// project is cached.
					if (NodeApiManager.this.activeProjectData == null) {
						NodeApiManager.this.silentComputerStatus = SilentComputerStatus.SilentComputerStatusBuilding;
					}
					else {
						NodeApiManager.this.silentComputerStatus = SilentComputerStatus.SilentComputerStatusRunning;
					}
				}

				callback.complete(desktopResourcesResponse,ex);
			}

			@Override
			public void failure(final RetrofitError error) {
				NodeApiManager.this.needToReissueCall(error,++NodeApiManager.this.retroRetry,new FinishedCallbackIfc() {
					@Override
					public void finished(boolean reissue) {
						if (reissue) {
							NodeApiManager.this.getDesktopResources(callback);
						} else {
							NodeApiManager.this.retroRetry = 0;
							// Giving up also resets the status to Building, so a failed request
							// never leaves an earlier Available or Running status in place.
							NodeApiManager.this.silentComputerStatus = SilentComputerStatus.SilentComputerStatusBuilding;
							callback.complete(null,error);
						}
					}
				});
			}
		});
	}

	public void startDisposableComputer(final StartDisposableComputerCallbackIfc callback) {
		String authToken = this.getAuthToken();

		DesktopProject p = new DesktopProject();

		this.getNodeApiService().startDisposableComputer(p,authToken,new Callback<StartDisposableComputerResponse>() {
			@Override
			public void success(StartDisposableComputerResponse disposableComputerResponse,Response response) {
				// Actually, Response is never used.  Any status response that's not 2xx will go to the failure callback below.
				NodeApiManager.this.retroRetry = 0;
				Exception ex = null;

				// A response without a project leaves the cached project and status unchanged; the
				// response is still passed to the callback.
				if (disposableComputerResponse.project != null) {
					NodeApiManager.this.activeProjectData = disposableComputerResponse.project;
					NodeApiManager.this.silentComputerStatus = SilentComputerStatus.SilentComputerStatusRunning;
				}

				callback.complete(disposableComputerResponse,ex);
			}

			@Override
			public void failure(final RetrofitError error) {
				NodeApiManager.this.needToReissueCall(error,++NodeApiManager.this.retroRetry,new FinishedCallbackIfc() {
					@Override
					public void finished(boolean reissue) {
						if (reissue) {
							NodeApiManager.this.startDisposableComputer(callback);
						} else {
							NodeApiManager.this.retroRetry = 0;
							callback.complete(null,error);
						}
					}
				});
			}
		});
	}

	public void stopDisposableComputer(final StopDisposableComputerCallbackIfc callback) {
		String authToken = this.getAuthToken();

		this.getNodeApiService().stopDisposableComputer(authToken,new Callback<StopDisposableComputerResponse>() {
			@Override
			public void success(StopDisposableComputerResponse stopDisposableComputerResponse,Response response) {
				// Actually, Response is never used.  Any status response that's not 2xx will go to the failure callback below.
				NodeApiManager.this.retroRetry = 0;
				Exception ex = null;

				if (stopDisposableComputerResponse.results == null) {
				}

				// The response is passed through without touching activeProjectData or
				// silentComputerStatus.
				callback.complete(stopDisposableComputerResponse,ex);
			}

			@Override
			public void failure(final RetrofitError error) {
				NodeApiManager.this.needToReissueCall(error,++NodeApiManager.this.retroRetry,new FinishedCallbackIfc() {
					@Override
					public void finished(boolean reissue) {
						if (reissue) {
							NodeApiManager.this.stopDisposableComputer(callback);
						} else {
							NodeApiManager.this.retroRetry = 0;
							callback.complete(null,error);
						}
					}
				});
			}
		});
	}

	public void stopVpn(final String vpnCommonName, final RemoveProjectCallbackIfc callback) {
		String authToken = this.getAuthToken();

		VpnProject p = new VpnProject(vpnCommonName);

		this.getNodeApiService().stopVpn(p,authToken,new Callback<RemoveProjectResponse>() {
			@Override
			public void success(RemoveProjectResponse removeProjectResponse,Response response) {
				// Actually, Response is never used.  Any status response that's not 2xx will go to the failure callback below.
				NodeApiManager.this.retroRetry = 0;
				Exception ex = null;

				Log.d(TAG,"Remove Service:"+removeProjectResponse.success);

				// Clears the stored active VPN name only when the server reports success and the
				// stopped VPN is the one recorded as active; stopping another VPN leaves the
				// setting alone.
				if (removeProjectResponse.success.length() > 0) {
					if (SettingsManager.getInstance().getActiveVpnCommonName().equals(vpnCommonName)) {
						SettingsManager.getInstance().setActiveVpnCommonName("");
					}
				}

				callback.complete(removeProjectResponse,ex);
			}

			@Override
			public void failure(final RetrofitError error) {
				// Logged before the retry decision, so each failed attempt, including ones later
				// reissued, is logged.
				Log.e(TAG,"Stop Vpn Error:",error);

				NodeApiManager.this.needToReissueCall(error,++NodeApiManager.this.retroRetry,new FinishedCallbackIfc() {
					@Override
					public void finished(boolean reissue) {
						if (reissue) {
							NodeApiManager.this.stopVpn(vpnCommonName,callback);
						} else {
							NodeApiManager.this.retroRetry = 0;
							callback.complete(null,error);
						}
					}
				});
			}
		});
	}

	public void getVpn(final GetVpnCallbackIfc callback) {
		String authToken = this.getAuthToken();

		VpnProject p = new VpnProject("");

		this.getNodeApiService().getVpn(p,authToken,new Callback<GetVpnResponse>() {
			@Override
			public void success(GetVpnResponse getVpnResponse,Response response) {
				// Actually, Response is never used.  Any status response that's not 2xx will go to the failure callback below.
				NodeApiManager.this.retroRetry = 0;
				Exception ex = null;

				// All of success, results and its cert, ca, key and entry must be present and
				// non-empty. Missing results or entry is reported as
				// AccountNotAuthorizedForVpnException; any other gap, such as an empty key with an
				// entry present, as an incomplete-response DispelException. The response is passed
				// on in both cases.
				if (getVpnResponse.success == null || getVpnResponse.results == null ||
						getVpnResponse.results.cert == null || getVpnResponse.results.cert.length() == 0 ||
						getVpnResponse.results.ca == null || getVpnResponse.results.ca.length() == 0 ||
						getVpnResponse.results.key == null || getVpnResponse.results.key.length() == 0 ||
						getVpnResponse.results.entry == null || getVpnResponse.results.entry.length() == 0) {
					if (getVpnResponse.results == null || getVpnResponse.results.entry == null || getVpnResponse.results.entry.length() == 0) {
						ex = new AccountNotAuthorizedForVpnException();
						Log.e(TAG,"You do not have access or the network does not have an available point of entry",ex);
					}
					else {
						ex = new DispelException(NodeApiManager.this.context.getString(R.string.incomplete_get_vpn_response));
						Log.e(TAG,"Incomplete get VPN response",ex);
					}
				}

				callback.complete(getVpnResponse,ex);
			}

			@Override
			public void failure(final RetrofitError error) {
				NodeApiManager.this.needToReissueCall(error,++NodeApiManager.this.retroRetry,new FinishedCallbackIfc() {
					@Override
					public void finished(boolean reissue) {
						if (reissue) {
							NodeApiManager.this.getVpn(callback);
						} else {
							NodeApiManager.this.retroRetry = 0;
							callback.complete(null,error);
						}
					}
				});
			}
		});
	}



	/**
	 * Reads the current token from CredentialsManager on each call and prefixes the Bearer scheme
	 * for the auth argument of every NodeApi request.
	 */
	private String getAuthToken() {
		String bearerToken = CredentialsManager.getInstance().token();
		return "Bearer " + bearerToken;
	}

	/**
	 * Reissue only when the user is logged in, the error carries an HTTP response whose status is
	 * 401, and retryCount is below 4; errors without a response, other statuses or a logged-out
	 * user end the call at once.
	 */
	private void needToReissueCall(RetrofitError error,int retryCount,final FinishedCallbackIfc cb) {
		boolean loggedIn = CredentialsManager.getInstance().isLoggedIn();
		if (loggedIn && error != null && error.getResponse() != null && error.getResponse().getStatus() == 401 && retryCount < 4) {
			// We need to call getNewAuthToken and then call back to the original thing
			CredentialsManager.getInstance().getNewAuthToken(new NewAuthTokenCallbackIfc() {
				@Override
				public void complete(String authToken,Exception exception) {
					cb.finished(true);					// Don't care about any exception.  Just reissue the call.
				}
			});
		}
		else {
			cb.finished(false);
		}
	}

	/**
	 * Created lazily from the inherited rest adapter and cached, so every request method shares
	 * one NodeApi proxy.
	 */
	public NodeApi getNodeApiService() {
		if (this.nodeApiService == null) {
			this.nodeApiService = this.getRestAdapter().create(NodeApi.class);
		}

		return this.nodeApiService;
	}
	
	public void setContext(final Context context) {
		this.context = context;
	}

	public GetVpnResponse getVpnResponse() {
		return this.vpnResponse;
	}
	public void setVpnResponse(final GetVpnResponse vpnResp) {
		this.vpnResponse = vpnResp;
	}
}
