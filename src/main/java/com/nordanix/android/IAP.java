package com.nordanix.android;

import android.content.Context;
import android.view.View;

import java.util.Currency;
import java.util.HashMap;
import java.util.Locale;

/**
 * Static front of the in-app purchase store. instance is the store the settings call for, or
 * null when there is none; GluJNICallback.iapEvent and iapGetter hand the native requests to it.
 */
public class IAP
{
	public interface IAPObject
	{
		boolean isIAPSupported();
		void buyProduct(String productId);
		String getRealProductId(String productId);
		void restoreUnclaimedItems();
		void init();
		void tick(int deltaMS);
		String getAttribute(int event, String productId);
		void onIAPDestroy();
		void onAppStart();
		void onAppStop();
		String getCurrencySymbol();
		int getProductType(String productId);
		boolean isProductValid(String productId);
		void setButtonCenterXY(int xy);
		void setButtonVisible(int visible);
		boolean isIAPConnected();
		void querySingleProduct(String productId);
	}
	
	/**
	 * The overlay view reserved for a store's own buy button. No store here has one, so it draws
	 * nothing.
	 */
	public static class IAPView extends View
	{
		public IAPView(Context context)
		{
			super(context);
		}
	}
	
	public static IAPObject instance = null;
	
	/**
	 * Store product id to the id native code knows it by; filled by initSingleProduct.
	 */
	public static HashMap<String, String> m_realToNativeProductIdHash = new HashMap<String, String>();
	
	public static String getCurrencySymbol(String lang, String country)
	{
		Locale locale = new Locale(lang, country);
		return Currency.getInstance(locale).getSymbol(locale);
	}
	
	/**
	 * TestIAP is the only store in this tree.
	 */
	public static void createIAPInstance()
	{
		if(Settings.TEST_IAP_ENABLED)
		{
			instance = new TestIAP();
		}
	}
	
	public static void destroyIAPInstance()
	{
		if(instance != null)
		{
			instance.onIAPDestroy();
			instance = null;
		}
	}
	
	public static void onAppStart()
	{
		if(instance != null)
		{
			instance.onAppStart();
		}
	}
	
	public static void onAppStop()
	{
		if(instance != null)
		{
			instance.onAppStop();
		}
	}
	
	/**
	 * Names the event codes of GluJNICallback.iapEvent.
	 */
	public static String eventToString(int event)
	{
		switch(event)
		{
			case 1:		return "IS_SUPPORTED";
			case 2:		return "BUY_PRODUCT";
			case 3:		return "RESTORE_UNCLAIMED_ITEMS";
			case 4:		return "INIT";
			case 5:		return "GET_TRANSACTION_STATE";
			case 6:		return "TICK";
			case 7:		return "GET_PRODUCT_TYPE";
			case 8:		return "IS_PRODUCT_VALID";
			case 9:		return "HAS_BUTTON";
			case 10:	return "SET_BUTTON_CENTER_XY";
			case 11:	return "SET_BUTTON_VISIBLE";
			case 12:	return "IS_CONNECTED";
			case 13:	return "QUERY_SINGLE_PRODUCT";
			case 14:	return "INIT_SINGLE_PRODUCT";
			default:	return "UNKNOWN(" + event + ")";
		}
	}
	
	public static boolean isIAPSupported()
	{
		return instance != null && instance.isIAPSupported();
	}
	
	/**
	 * The stores report purchase results through GluJNI.iapCallbackEvent from tick(), so no
	 * transaction is ever reported here as in progress: 0, idle.
	 */
	public static int getTransactionState()
	{
		return 0;
	}
	
	/**
	 * No store in this tree shows a buy button of its own.
	 */
	public static boolean doesIAPHaveButton()
	{
		return false;
	}
	
	/**
	 * Remembers which native id a store product id stands for, so the store can name the product
	 * to native code in its callbacks.
	 */
	public static void initSingleProduct(String productId)
	{
		String realProductId = (instance != null) ? instance.getRealProductId(productId) : productId;
		m_realToNativeProductIdHash.put(realProductId, productId);
	}
}
