package com.ixvirio.connectsdk;

import android.content.Context;

import java.util.Map;

/** Encapsulates the policy overrides for Low Cost Mode policy.
 *
 * Low Cost Mode can disable some login and QOS operations and enable a
 * lite network health check.
 *
 */
public class LowCostMode {
	private static final String TAG = "LowCostMode";
	private static final int PROFILE_UPDATE_PERIOD_DEFAULT = 0;
	private static final String LITE_NETWORK_HEALTHCHECK_URL_DEFAULT = "http://google.com/generate_204";
	/**
	 * The timeout is in milliseconds, so the default is 10 seconds.
	 */
	private static final int LITE_NETWORK_HEALTHCHECK_TIMEOUT_DEFAULT = 10000;

	private boolean mEnabled;
	private boolean mLoginForNonManagedDisabled;
	private boolean mLiteNetworkHealthCheckEnabled;
	private boolean mQosForNonManagedDisabled;
	private boolean mOneQosPerSessionEnabled;
	private String mLiteNetworkHealthCheckURL;
	private int mLiteNetworkHealthCheckTimeout;

	/**
	 * Construct a LowCostMode object with policy overrides settings read from a Policy Object.
	 *
	 * @param ctx {@link Context}
	 * @param policy {@link Policy}
	 */
	public LowCostMode(Context ctx, Policy policy) {
		refreshPolicy(ctx, policy);
	}

	/**
	 * Refresh policy overrides settings for this LowCostMode object.
	 *
	 * @param ctx {@link Context}
	 * @param policy {@link Policy}
	 */
	public void refreshPolicy(Context ctx, Policy policy) {
		// A missing low-cost-mode section resets every field to its default, so a refresh also
		// clears overrides from an earlier policy.
		Map<String, Object> policyLowCostMode = policy.getDictionaryValues(ctx, "low-cost-mode");
		if (policyLowCostMode == null) {
			mEnabled = false;
			mLoginForNonManagedDisabled = false;
			mLiteNetworkHealthCheckEnabled = false;
			mQosForNonManagedDisabled = false;
			mOneQosPerSessionEnabled = false;
			mLiteNetworkHealthCheckURL = LITE_NETWORK_HEALTHCHECK_URL_DEFAULT;
			mLiteNetworkHealthCheckTimeout = LITE_NETWORK_HEALTHCHECK_TIMEOUT_DEFAULT;
		} else {
			// Each key is optional: absent flags read false, and an absent URL or timeout uses the
			// default. A present value must be the Boolean, String or Integer it is cast to, or
			// the cast throws.
			Object value = policyLowCostMode.get("enabled");
			mEnabled = value == null ? false : ((Boolean)value).booleanValue();

			value = policyLowCostMode.get("login-for-nonmanaged-disabled");
			mLoginForNonManagedDisabled = value == null ? false : ((Boolean)value).booleanValue();

			value = policyLowCostMode.get("lite-network-healthcheck-enabled");
			mLiteNetworkHealthCheckEnabled = value == null ? false : ((Boolean)value).booleanValue();

			value = policyLowCostMode.get("qos-for-nonmanaged-disabled");
			mQosForNonManagedDisabled = value == null ? false : ((Boolean)value).booleanValue();

			value = policyLowCostMode.get("one-qos-per-session-enabled");
			mOneQosPerSessionEnabled = value == null ? false : ((Boolean)value).booleanValue();

			value = policyLowCostMode.get("lite-network-healthcheck-url");
			mLiteNetworkHealthCheckURL = value == null ? LITE_NETWORK_HEALTHCHECK_URL_DEFAULT : (String)value;

			value = policyLowCostMode.get("lite-network-healthcheck-timeout");
			mLiteNetworkHealthCheckTimeout = value == null ? LITE_NETWORK_HEALTHCHECK_TIMEOUT_DEFAULT : ((Integer)value).intValue();
		}
	}

	/**
	 * Check if Low Cost Mode is enabled
	 *
	 * @return boolean true if Low Cost Mode is enabled
	 */
	public boolean getEnabled() {
		return mEnabled;
	}

	/**
	 * Check if login for nonmanaged WiFi is disabled
	 *
	 * @return boolean true if login for nonmanaged WiFi is disabled
	 */
	public boolean getLoginForNonManagedDisabled() {
		// Sub-flags only take effect while the mode is enabled. The URL and timeout getters below
		// are not gated.
		return mEnabled && mLoginForNonManagedDisabled;
	}

	/**
	 * Check if lite network healthcheck is enabled
	 *
	 * @return boolean true if lite network healthcheck is enabled
	 */
	public boolean getLiteNetworkHealthCheckEnabled() {
		return mEnabled && mLiteNetworkHealthCheckEnabled;
	}

	/**
	 * Check if QOS for nonmanaged WiFi is disabled
	 *
	 * @return boolean true if QOS for nonmanaged WiFi is disabled
	 */
	public boolean getQosForNonManagedDisabled() {
		return mEnabled && mQosForNonManagedDisabled;
	}

	/**
	 * Check if only one QOS test per login session is allowed
	 *
	 * @return boolean true if only one QOS test per login session is allowed
	 */
	public boolean getOneQosPerSessionEnabled() {
		return mEnabled && mOneQosPerSessionEnabled;
	}

	/**
	 * Get the URL of the lite network healthcheck
	 *
	 * @return {@link java.lang.String String} of the URL of the lite network healthcheck
	 */
	public String getLiteNetworkHealthCheckURL() {
		return mLiteNetworkHealthCheckURL;
	}

	/**
	 * Get the timeout value of the lite network healthcheck in millisecond
	 *
	 * @return milliseconds of the timeout of the lite network healthcheck
	 */
	public int getLiteNetworkHealthCheckTimeout() {
		return mLiteNetworkHealthCheckTimeout;
	}
}
