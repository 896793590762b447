package com.garsafen.mobile.api;

import android.content.Intent;

import billing.Transaction2;

/**
 * Used to hold information required to initiate a transaction.
 */
public class Transaction extends Transaction2 {

	/**
	 * Keep this fixed so serialized instances stay readable across builds.
	 */
	private static final long serialVersionUID = 1L;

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
   * Dynamic pricing keys; the intent constructor reads each into its matching setter.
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
   * Copies each extra from the intent. getStringExtra yields null for an absent key, so missing
   * fields stay null. TEST_COUNTRY, BOKU_TRANSACTION_ID, OFFLINE_DEMO_MODE, DEBUG_TOASTS and
   * DEBUG_LOGS are not read here.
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

    setTestMsisdn(intent.getStringExtra(Transaction.TEST_MSISDN));
    setNetwork(intent.getStringExtra(Transaction.TEST_NETWORK));
    setDynamicDeviation(intent.getStringExtra(Transaction.DYNAMIC_DEVIATION));
    setDynamicDeviationPolicy(intent
      .getStringExtra(Transaction.DYNAMIC_DEVIATION_POLICY));
    setDynamicMatch(intent.getStringExtra(Transaction.DYNAMIC_MATCH));
    setDynamicPriceMode(intent.getStringExtra(Transaction.DYNAMIC_PRICE_MODE));

    setTarget(intent.getStringExtra(Transaction.TARGET));
    setParam(intent.getStringExtra(Transaction.PARAM));
	setSubMerchantName(intent.getStringExtra(SUB_MERCHANT_NAME));

    // Descriptions longer than 20 characters keep only their first 20, e.g. a 25-character text
    // keeps indexes 0 to 19. A null description is left null.
    if ((getProductDescription() != null)
        && (getProductDescription().length() > 20)) {
      setProductDescription(getProductDescription().substring(0, 20));
    }

  }

}
