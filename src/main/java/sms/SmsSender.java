package sms;

import android.content.Context;
import android.net.Uri;
import android.telephony.SmsManager;

import billing.EnvironmentConfig;
import logging.Logger;

import java.net.URL;

/**
 * Sends an MO message from the phone to a short code. In the development deployment, where no
 * carrier carries the message to the billing server, it is also reported to the dummy-MO URL.
 */
public class SmsSender {

	public void sendSms(Context context, String shortCode, String msisdn, String message) {
		SmsManager.getDefault().sendTextMessage(shortCode, null, message, null, null);
		EnvironmentConfig config = EnvironmentConfig.getInstance();
		if (config.isDevelopment()) {
			String url = config.getDummyMoUrl() + "?short-code=" + Uri.encode(shortCode)
					+ "&msisdn=" + Uri.encode(msisdn) + "&message=" + Uri.encode(message);
			try {
				new URL(url).openStream().close();
			} catch (Exception e) {
				Logger.warn("Sms Sender", "Dummy MO failed: " + e);
			}
		}
	}
}
