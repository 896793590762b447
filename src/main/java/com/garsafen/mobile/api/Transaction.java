/*
 * Collects the fields of a billing transaction, either through setters or from an Intent's string
 * extras, and turns them into signed request URLs. Each getter for prepare, purchase, pin and
 * verify builds a map of query parameters and passes it with apiKey to
 * RequestSigner.buildSignedUrl. Prepare sends pricing and SIM fields and no transaction ID.
 * Purchase, pin and verify all send trxId, so setTrxId must come before those three calls. isValid
 * checks only apiKey, msisdn, serviceId and merchantId, and getVerifyUrl returns null until
 * setVerifyHostname has been called.
 */
package com.garsafen.mobile.api;

import android.content.Intent;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import billing.EnvironmentConfig;
import billing.HandsetData;
import logging.Logger;
import sms.RequestSigner;

/**
 * Used to hold information required to initiate a transaction.
 * Collects the parameters for the signed billing request URLs sent to the
 * web service, and holds the transaction data.
 */
public class Transaction implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * These parameter names are non-static, non-transient instance fields, so they are written
	 * with every serialized object along with the data fields.
	 */
	private final String LOG_TAG = "Transaction";

	/**
	 * Query keys shared by the URL getters below; the same key can carry different values per
	 * request, e.g. action is "prepare", "purchase", "pin" or "verify-trx-id".
	 */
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

	/**
	 * Keys used only by getPinUrl.
	 */
	public final String PIN_TYPE = "type";
	public final String PIN = "pin";
	public final String SMS_TEXT = "sms-text";

	/**
	 * Required by isValid and used as the signing key in every URL getter.
	 */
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
	/**
	 * When non-null this overrides msisdn in getMsisdn and so in the purchase URL, but isValid
	 * still checks the plain msisdn field.
	 */
	private String testMsisdn;
	private String pinMessage;
	private String subMerchantName;
	private String param;

	/**
	 * Checks run in order and the first failure is logged and returns false. For example, an
	 * msisdn of "123" fails the four-character minimum even if every other field is set. A
	 * Transaction built only from an Intent never gets msisdn set, because the constructor fills
	 * only the test MSISDN, so it fails here until setMsisdn is called. Currency, country and
	 * trxId are not checked.
	 */
	public boolean isValid() {
		if (apiKey == null) {
			Logger.warn(LOG_TAG, "Missing API Key.");
			return false;
		}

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

	public String getPrepareUrl() {
		// Prepare is the only request that uses the prepare base URL; purchase and pin use the buy
		// base URL.
		String url = EnvironmentConfig.getInstance().getPrepareBaseUrl() + "/billing/request";
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put(ACTION_PARAMETER, "prepare");
		parameters.put(CLIENT_TYPE_PARAMETER, "android");
		// Merchant, service, currency, country, mcc, mnc and imsi are put whatever their value,
		// while the guarded fields below are left out of the map entirely when null.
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
			// param reaching this point is at most 100 characters because setParam truncates it.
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

	public String getBuyUrl() {
		String url = EnvironmentConfig.getInstance().getBuyBaseUrl() + "/billing/request";
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put(ACTION_PARAMETER, "purchase");
		parameters.put(CLIENT_TYPE_PARAMETER, "android");
		parameters.put(MERCHANT_ID_PARAMETER, merchantId);
		// force-new is always "1" on purchase requests.
		parameters.put(FORCE_NEW_PARAMETER, "1");
		parameters.put(TRX_ID_PARAMETER, trxId);
		// Goes through getMsisdn so a test MSISDN wins over the real one.
		parameters.put(MSISDN_PARAMETER, getMsisdn());
		parameters.put(COUNTRY_PARAMETER, country);
		parameters.put(SERVICE_ID_PARAMETER, serviceId);
		if (network != null) {
			parameters.put(NETWORK_PARAMETER, network);
		}
		if (handsetData != null) {
			// Handset data is sent in its encoded string form, and only when set.
			parameters.put(HANDSET_DATA_PARAMETER, handsetData.toEncodedString());
		}
		return RequestSigner.buildSignedUrl(url, parameters, apiKey);
	}

	public String getPinUrl() {
		String url = EnvironmentConfig.getInstance().getBuyBaseUrl() + "/billing/request";
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put(ACTION_PARAMETER, "pin");
		parameters.put(CLIENT_TYPE_PARAMETER, "android");
		parameters.put(MERCHANT_ID_PARAMETER, merchantId);
		parameters.put(TRX_ID_PARAMETER, trxId);
		parameters.put(SERVICE_ID_PARAMETER, serviceId);
		// The pin request always uses type "confirmation" with the fixed pin value "dummy"; the
		// variable content is pinMessage sent as sms-text.
		parameters.put(PIN_TYPE, "confirmation");
		parameters.put(PIN, "dummy");
		parameters.put(SMS_TEXT, pinMessage);
		return RequestSigner.buildSignedUrl(url, parameters, apiKey);
	}

	public String getVerifyUrl() {
		String url = null;
		// With no verify host set, url stays null and null is returned, so callers must check the
		// result.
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

	public String getMsisdn() {
		// The test MSISDN takes priority, e.g. msisdn "A" and testMsisdn "B" yield "B"; with no
		// test value the real msisdn is returned.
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
	 * Setting a hostname here is what lets getVerifyUrl return a URL instead of null.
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
		// Caps param at 100 characters: a 150-character value keeps its first 100, a value of
		// exactly 100 is unchanged, and null is stored as null.
		if (param != null && param.length() >= 100) {
			param = param.substring(0, 100);
		}
		this.param = param;
	}

	public String getParam() {
		return this.param;
	}

	/** Intent API key. */
  public static final String API_KEY = "com.garsafen.mobile.android.api-key";
  /** Intent merchant ID. */
  public static final String MERCHANT_ID = "com.garsafen.mobile.android.merchant-id";
  /** Intent service ID. */
  public static final String SERVICE_ID = "com.garsafen.mobile.android.service-id";
  /** Intent price incl tax. */
  public static final String PRICE_INC_SALES_TAX = "com.garsafen.mobile.android.price-inc-salestax";
  /** Intent product description. */
  public static final String PRODUCT_DESCRIPTION = "com.garsafen.mobile.android.product-description";
  /** Intent currency. */
  public static final String CURRENCY = "com.garsafen.mobile.android.currency";

  /** Intent target. */
  public static final String TARGET = "com.garsafen.mobile.android.target";
  /** Intent parameter. */
  public static final String PARAM = "com.garsafen.mobile.android.param";

  /** Test country. */
  public static final String TEST_COUNTRY = "com.garsafen.mobile.android.country";
  /** Test MSISDN. */
  public static final String TEST_MSISDN = "com.garsafen.mobile.android.test-msisdn";
  /** Test network. */
  public static final String TEST_NETWORK = "com.garsafen.mobile.android.test-network";

  /** Transaction ID. */
  public static final String BOKU_TRANSACTION_ID = "com.garsafen.mobile.android.transaction-id";

  /** Offline demo mode. */
  public static final String OFFLINE_DEMO_MODE = "com.garsafen.mobile.android.offline-demo-mode";

  /** Pricing derive rules. */
  public static final String DYNAMIC_DEVIATION = "com.garsafen.mobile.android.dynamic-deviation";

  /**
   * Intent extra keys for the dynamic pricing fields, read into the matching setters by the Intent
   * constructor.
   */
  public static final String DYNAMIC_DEVIATION_POLICY = "com.garsafen.mobile.android.dynamic-deviation-policy";

  public static final String DYNAMIC_MATCH = "com.garsafen.mobile.android.dynamic-match";

  public static final String DYNAMIC_PRICE_MODE = "com.garsafen.mobile.android.dynamic-price-mode";

  /** Debug toasts. */
  public static final String DEBUG_TOASTS = "com.garsafen.mobile.android.debug-toasts";

  /** Debug logs. */
  public static final String DEBUG_LOGS = "com.garsafen.mobile.android.debug-logs";
  
  /** Optional sub merchant name **/
  public static final String SUB_MERCHANT_NAME = "com.garsafen.mobile.android.sub-merchant-name";
  
  /**
   * Create a Transaction object.
   */
  public Transaction() {
    super();
  }

  /**
   * Fills fields from the Intent's string extras, and any absent extra leaves that field null.
   * msisdn and trxId are not set here and must be set afterwards for a valid purchase.
   */
  public Transaction(Intent intent) {
    super();
    setMerchantId(intent.getStringExtra(Transaction.MERCHANT_ID));
    setApiKey(intent.getStringExtra(Transaction.API_KEY));
    setServiceId(intent.getStringExtra(Transaction.SERVICE_ID));
    setPriceIncSalesTax(intent
      .getStringExtra(Transaction.PRICE_INC_SALES_TAX));
    setProductDescription(intent
      .getStringExtra(Transaction.PRODUCT_DESCRIPTION));
    setCurrency(intent.getStringExtra(Transaction.CURRENCY));

    // The test MSISDN extra goes to the override field, and the test network extra becomes the
    // network sent on purchase requests.
    setTestMsisdn(intent.getStringExtra(Transaction.TEST_MSISDN));
    setNetwork(intent.getStringExtra(Transaction.TEST_NETWORK));
    setDynamicDeviation(intent.getStringExtra(Transaction.DYNAMIC_DEVIATION));
    setDynamicDeviationPolicy(intent
      .getStringExtra(Transaction.DYNAMIC_DEVIATION_POLICY));
    setDynamicMatch(intent.getStringExtra(Transaction.DYNAMIC_MATCH));
    setDynamicPriceMode(intent.getStringExtra(Transaction.DYNAMIC_PRICE_MODE));

    setTarget(intent.getStringExtra(Transaction.TARGET));
    // Going through setParam applies the 100-character cap to the extra.
    setParam(intent.getStringExtra(Transaction.PARAM));
	setSubMerchantName(intent.getStringExtra(SUB_MERCHANT_NAME));

    // The 20-character cap on the product description applies only in this constructor;
    // setProductDescription alone stores any length. For example, a 25-character extra keeps its
    // first 20 characters.
    if ((getProductDescription() != null)
        && (getProductDescription().length() > 20)) {
      setProductDescription(getProductDescription().substring(0, 20));
    }

  }

}
