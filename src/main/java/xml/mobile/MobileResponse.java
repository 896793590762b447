package xml.mobile;

import xml.ApiResult;

/**
 * The answer to the prepare call: the transaction id, the verify host, and the codes, times (in
 * seconds) and texts of the verify loop.
 */
public class MobileResponse extends ApiResult {

	public String getTrxId() {
		return get("trx-id");
	}

	public String getVerifyUrl() {
		return get("verify-url");
	}

	public String getVerifyInProgressCode() {
		return get("verify-in-progress-code");
	}

	public String getVerifySuccessCode() {
		return get("verify-success-code");
	}

	public String getVerifyTimeToWait() {
		return get("verify-time-to-wait");
	}

	public String getVerifyTimeToDelay() {
		return get("verify-time-to-delay");
	}

	public String getVerifyErrorCount() {
		return get("verify-error-count");
	}

	public String getVerifyDelayMessage() {
		return get("verify-delay-message");
	}

	public String getVerifyWaitMessage() {
		return get("verify-wait-message");
	}

	public String getVerifyTimeBetweenRetry() {
		return get("verify-time-between-retry");
	}

	public String getTerms() {
		return get("terms");
	}
}
