package billing;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import logging.Logger;
import sms.RequestSigner;

/**
 * Collects the parameters for the signed billing request URLs sent to the
 * web service, and holds the transaction data.
 */
public class Transaction2 implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String LOG_TAG = "Transaction";

	public final String ACTION_PARAMETER = "action";
	public final String CLIENT_TYPE_PARAMETER = "client-type";
	public final String COUNTRY_PARAMETER = "country";
	public final String CURRENCY_PARAMETER = "currency";
	public final String DYNAMIC_DEVIATION_PARAMETER = "dynamic-deviation";
	public final String DYNAMIC_DEVIATION_POLICY_PARAMETER = "dynamic-deviation-policy";
	public final String DYNAMIC_MATCH_PARAMETER = "dynamic-match";
	public final String DYNAMIC_PRICE_MODE_PARAMETER = "dynamic-price-mode";
	public final String FORCE_NEW_PARAMETER = "force-new";
	public final String HANDSET_DATA_PARAMETER = "handset-data";
	public final String IMSI_PARAMETER = "imsi";
	public final String MCC_PARAMETER = "mcc";
	public final String MERCHANT_ID_PARAMETER = "merchant-id";
	public final String MNC_PARAMETER = "mnc";
	public final String NETWORK_PARAMETER = "network";
	public final String MSISDN_PARAMETER = "msisdn";
	public final String PARAM_PARAMETER = "param";
	public final String PRICE_INC_SALESTAX_PARAMETER = "price-inc-salestax";
	public final String PURCHASE_TYPE_PARAMETER = "purchase-type";
	public final String SERVICE_ID_PARAMETER = "service-id";
	public final String SUB_MERCHANT_NAME_PARAMETER = "sub-merchant-name";
	public final String TARGET_PARAMETER = "target";
	public final String TRX_ID_PARAMETER = "trx-id";

	public final String PIN_TYPE = "type";
	public final String PIN = "pin";
	public final String SMS_TEXT = "sms-text";

	private String apiKey;
	private String merchantId;
	private String serviceId;
	private String priceIncSalesTax;
	private String productDescription;
	private String currency;
	private String country;
	private String network;
	private String msisdn;
	private String trxId;
	private String mcc;
	private String mnc;
	private String imsi;
	private String skipVerify;
	private String verifyHost;
	private HandsetData handsetData;
	private String dynamicPriceMode;
	private String dynamicDeviation;
	private String dynamicDeviationPolicy;
	private String dynamicMatch;
	private String target;
	private String testMsisdn;
	private String pinMessage;
	private String subMerchantName;
	private String param;

	/**
	 * Checks only the fields every request needs. Currency, country, trxId and the rest are not
	 * checked. An empty API key passes, since only null is rejected.
	 */
	public boolean isValid() {
		if (apiKey == null) {
			Logger.warn(LOG_TAG, "Missing API Key.");
			return false;
		}

		// This checks the real MSISDN, not the test override. It must be at least 4 characters, so
		// "1234" passes and "123" fails.
		if (msisdn == null || msisdn.length() < 4) {
			Logger.warn(LOG_TAG, "Invalid MSISDN");
			return false;
		}

		if (serviceId == null || serviceId.length() == 0) {
			Logger.warn(LOG_TAG, "Missing service ID");
			return false;
		}

		if (merchantId == null || merchantId.length() == 0) {
			Logger.warn(LOG_TAG, "Missing merchant ID");
			return false;
		}

		return true;
	}

	/**
	 * Builds the signed prepare request on the url.prepare base. Required entries are put even
	 * when null. Optional ones are added only when non-null, so an unset option is left out rather
	 * than sent empty.
	 */
	public String getPrepareUrl() {
		String url = EnvironmentConfig.getInstance().getPrepareBaseUrl() + "/billing/request";
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put(ACTION_PARAMETER, "prepare");
		parameters.put(CLIENT_TYPE_PARAMETER, "android");
		parameters.put(MERCHANT_ID_PARAMETER, merchantId);
		parameters.put(SERVICE_ID_PARAMETER, serviceId);
		parameters.put(CURRENCY_PARAMETER, currency);
		parameters.put(COUNTRY_PARAMETER, country);
		if (priceIncSalesTax != null) {
			parameters.put(PRICE_INC_SALESTAX_PARAMETER, priceIncSalesTax);
		}
		parameters.put(MCC_PARAMETER, mcc);
		parameters.put(MNC_PARAMETER, mnc);
		parameters.put(IMSI_PARAMETER, imsi);
		parameters.put(PURCHASE_TYPE_PARAMETER, "api");
		if (this.param != null) {
			parameters.put(PARAM_PARAMETER, this.param);
		}
		if (this.subMerchantName != null) {
			parameters.put(SUB_MERCHANT_NAME_PARAMETER, this.subMerchantName);
		}
		if (dynamicPriceMode != null) {
			parameters.put(DYNAMIC_PRICE_MODE_PARAMETER, dynamicPriceMode);
		}
		if (dynamicDeviation != null) {
			parameters.put(DYNAMIC_DEVIATION_PARAMETER, dynamicDeviation);
		}
		if (dynamicDeviationPolicy != null) {
			parameters.put(DYNAMIC_DEVIATION_POLICY_PARAMETER, dynamicDeviationPolicy);
		}
		if (dynamicMatch != null) {
			parameters.put(DYNAMIC_MATCH_PARAMETER, dynamicMatch);
		}
		if (target != null) {
			parameters.put(TARGET_PARAMETER, target);
		}
		return RequestSigner.buildSignedUrl(url, parameters, apiKey);
	}

	/**
	 * Builds the signed purchase request on the url.buy base. force-new is always "1".
	 */
	public String getBuyUrl() {
		String url = EnvironmentConfig.getInstance().getBuyBaseUrl() + "/billing/request";
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put(ACTION_PARAMETER, "purchase");
		parameters.put(CLIENT_TYPE_PARAMETER, "android");
		parameters.put(MERCHANT_ID_PARAMETER, merchantId);
		parameters.put(FORCE_NEW_PARAMETER, "1");
		parameters.put(TRX_ID_PARAMETER, trxId);
		// Goes through getMsisdn, so a test MSISDN replaces the real one in this request.
		parameters.put(MSISDN_PARAMETER, getMsisdn());
		parameters.put(COUNTRY_PARAMETER, country);
		parameters.put(SERVICE_ID_PARAMETER, serviceId);
		if (network != null) {
			parameters.put(NETWORK_PARAMETER, network);
		}
		if (handsetData != null) {
			// Handset data is sent as URL-encoded JSON.
			parameters.put(HANDSET_DATA_PARAMETER, handsetData.toEncodedString());
		}
		return RequestSigner.buildSignedUrl(url, parameters, apiKey);
	}

	/**
	 * Also uses the url.buy base. The pin value is always the fixed "dummy", and the SMS text
	 * carries pinMessage, which may be null.
	 */
	public String getPinUrl() {
		String url = EnvironmentConfig.getInstance().getBuyBaseUrl() + "/billing/request";
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put(ACTION_PARAMETER, "pin");
		parameters.put(CLIENT_TYPE_PARAMETER, "android");
		parameters.put(MERCHANT_ID_PARAMETER, merchantId);
		parameters.put(TRX_ID_PARAMETER, trxId);
		parameters.put(SERVICE_ID_PARAMETER, serviceId);
		parameters.put(PIN_TYPE, "confirmation");
		parameters.put(PIN, "dummy");
		parameters.put(SMS_TEXT, pinMessage);
		return RequestSigner.buildSignedUrl(url, parameters, apiKey);
	}

	/**
	 * Returns null until setVerifyHostname has given a non-null host.
	 */
	public String getVerifyUrl() {
		String url = null;
		if (verifyHost != null) {
			String host = EnvironmentConfig.getInstance().isDevelopment() ? EnvironmentConfig.getInstance().getVerifyBaseUrl() : "https://" + verifyHost;
			url = host + "/billing/request";
			Map<String, String> parameters = new HashMap<String, String>();
			parameters.put(CLIENT_TYPE_PARAMETER, "android");
			parameters.put(ACTION_PARAMETER, "verify-trx-id");
			parameters.put(MERCHANT_ID_PARAMETER, merchantId);
			parameters.put(TRX_ID_PARAMETER, trxId);
			url = RequestSigner.buildSignedUrl(url, parameters, apiKey);
		}
		return url;
	}

	public String getApiKey() {
		return apiKey;
	}

	public void setApiKey(String apiKey) {
		this.apiKey = apiKey;
	}

	public String getMerchantId() {
		return merchantId;
	}

	public void setMerchantId(String merchantId) {
		this.merchantId = merchantId;
	}

	public String getServiceId() {
		return serviceId;
	}

	public void setServiceId(String serviceId) {
		this.serviceId = serviceId;
	}

	public String getPriceIncSalesTax() {
		return priceIncSalesTax;
	}

	public void setPriceIncSalesTax(String priceIncSalesTax) {
		this.priceIncSalesTax = priceIncSalesTax;
	}

	public String getProductDescription() {
		return productDescription;
	}

	public void setProductDescription(String productDescription) {
		this.productDescription = productDescription;
	}

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getNetwork() {
		return network;
	}

	public void setNetwork(String network) {
		this.network = network;
	}

	/**
	 * A test MSISDN, once set, takes precedence here and in the purchase URL.
	 */
	public String getMsisdn() {
		return testMsisdn != null ? testMsisdn : msisdn;
	}

	public void setMsisdn(String msisdn) {
		this.msisdn = msisdn;
	}

	public void setTestMsisdn(String testMsisdn) {
		this.testMsisdn = testMsisdn;
	}

	public String getTrxId() {
		return trxId;
	}

	public void setTrxId(String trxId) {
		this.trxId = trxId;
	}

	public String getMcc() {
		return mcc;
	}

	public void setMcc(String mcc) {
		this.mcc = mcc;
	}

	public String getMnc() {
		return mnc;
	}

	public void setMnc(String mnc) {
		this.mnc = mnc;
	}

	public String getImsi() {
		return imsi;
	}

	public void setImsi(String imsi) {
		this.imsi = imsi;
	}

	public String getSkipVerify() {
		return skipVerify;
	}

	public void setSkipVerify(String skipVerify) {
		this.skipVerify = skipVerify;
	}

	/**
	 * A non-null hostname is what enables getVerifyUrl.
	 */
	public void setVerifyHostname(String hostname) {
		verifyHost = hostname;
	}

	public void setHandsetData(HandsetData handsetData) {
		this.handsetData = handsetData;
	}

	public HandsetData getHandsetData() {
		return handsetData;
	}

	public String getDynamicPriceMode() {
		return dynamicPriceMode;
	}

	public void setDynamicPriceMode(String dynamicPriceMode) {
		this.dynamicPriceMode = dynamicPriceMode;
	}

	public String getDynamicDeviation() {
		return dynamicDeviation;
	}

	public void setDynamicDeviation(String dynamicDeviation) {
		this.dynamicDeviation = dynamicDeviation;
	}

	public String getDynamicDeviationPolicy() {
		return dynamicDeviationPolicy;
	}

	public void setDynamicDeviationPolicy(String dynamicDeviationPolicy) {
		this.dynamicDeviationPolicy = dynamicDeviationPolicy;
	}

	public String getDynamicMatch() {
		return dynamicMatch;
	}

	public void setDynamicMatch(String dynamicMatch) {
		this.dynamicMatch = dynamicMatch;
	}

	public String getTarget() {
		return this.target;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	public void setPinMessage(String pinMessage) {
		this.pinMessage = pinMessage;
	}

	public String getPinMessage() {
		return this.pinMessage;
	}

	public void setSubMerchantName(String subMerchantName) {
		this.subMerchantName = subMerchantName;
	}

	public String getSubMerchantName() {
		return this.subMerchantName;
	}

	public void setParam(String param) {
		// Keeps at most the first 100 characters: 150 characters become 100. Exactly 100 passes
		// the check, but substring leaves the value unchanged.
		if (param != null && param.length() >= 100) {
			param = param.substring(0, 100);
		}
		this.param = param;
	}

	public String getParam() {
		return this.param;
	}
}
