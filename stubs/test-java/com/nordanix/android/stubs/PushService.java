/*
 * Stand-in for the platform's cloud-to-device push service (the app has no service to reach under
 * Robolectric). It answers the REGISTER requests the app starts as the service does, with a
 * REGISTRATION broadcast: refused with INVALID_SENDER when the request names no sender, else a
 * registration id. It pushes messages to a registered app as RECEIVE broadcasts with the message's
 * alert and payload.
 */
package com.nordanix.android.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import org.robolectric.RuntimeEnvironment;

public class PushService
{
	public static final String REGISTER = "com.google.android.c2dm.intent.REGISTER";
	public static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	public static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	private String m_registrationId = null;
	private int m_registered = 0;

	/**
	 * Answers the registration requests the app started since the last call, as broadcasts to the
	 * app; gives how many it answered.
	 */
	public int answerRequests()
	{
		Application app = RuntimeEnvironment.getApplication();
		int answered = 0;
		Intent request;
		while ((request = shadowOf(app).getNextStartedService()) != null) {
			if (!REGISTER.equals(request.getAction())) {
				continue;
			}
			String sender = request.getStringExtra("sender");
			Intent answer = new Intent(REGISTRATION);
			if (sender == null || sender.length() == 0) {
				answer.putExtra("error", "INVALID_SENDER");
			} else {
				m_registrationId = app.getPackageName() + ":" + sender + ":" + (++m_registered);
				answer.putExtra("registration_id", m_registrationId);
			}
			app.sendBroadcast(answer);
			answered++;
		}
		return answered;
	}

	/** Pushes a message to the app; only a registered app gets it. */
	public boolean push(String alert, String payload)
	{
		if (m_registrationId == null) {
			return false;
		}
		Intent message = new Intent(RECEIVE);
		message.putExtra("alert", alert);
		message.putExtra("payload", payload);
		RuntimeEnvironment.getApplication().sendBroadcast(message);
		return true;
	}
}
