package app.payment.runnables;

import android.os.Handler;

import com.garsafen.mobile.android.PaymentPanelActivity;
import com.garsafen.mobile.api.Transaction;

import http.HttpApiClient;
import logging.Logger;
import sms.SmsSenderFactory;
import xml.mobile.MoMessage;
import xml.workflow.WorkflowResponse;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.Semaphore;

/**
 * Processes the Opt In workflow.
 */
public final class OptInRunnable implements Runnable
{
	// Activity
	private WeakReference<PaymentPanelActivity> mActivityRef;
	
	// MO messages to send
	private volatile List<MoMessage> messageList;

	private volatile List<String> mtMessageList;

	// Makes the http requests
	private HttpApiClient httpHandler;
	
	// Reports back to the payment panel
	private Handler handler;
	
	// Sends messages out
	private SmsSenderFactory smsHandler;

	private int retryDelay;
	/**
	 * Delay in milliseconds, used when no delay string is given.
	 */
	private int defaultRetryDelay = 1000;
	
	// Acquired while waiting for an MT message
	private Semaphore optInSemaphore;
	
	// From Purchase call
	private WorkflowResponse purchaseResponse;
	
	// Current transaction
	private Transaction transaction;
	
	/**
	 * Configures variables needed to run the opt in workflow.
	 * @param activity Activity used to send the SMS messages.
	 * @param list MO messages to send.
	 * @param paymentPanelHandler Message handler used to communicate back to the main UI thread.
	 * @param smsHandler Provides the SMS sender.
	 * @param timeBetweenRetry Delay in milliseconds after each MO message.
	 * @param semaphore Acquired while waiting for an MT message.
	 * @param purchaseResponse Response of the purchase call holding the workflow actions.
	 * @param transaction Current transaction.
	 * @param httpHandler Handles the http requests.
	 * @param mtMessageList Received MT messages.
	 */
	public OptInRunnable(
		PaymentPanelActivity activity,
		List<MoMessage> list, 
		Handler paymentPanelHandler,
		SmsSenderFactory smsHandler,
		String timeBetweenRetry,
		Semaphore semaphore,
		WorkflowResponse purchaseResponse,
		Transaction transaction,
		HttpApiClient httpHandler,
		List<String> mtMessageList
		)
	{
		// Held weakly so this runnable does not keep the activity alive. run() returns early if
		// the activity has been collected.
		mActivityRef = new WeakReference<PaymentPanelActivity>(activity);
		messageList = list;
		handler = paymentPanelHandler;
		this.smsHandler = smsHandler; 
		// Fall back to the default delay when none is given
		retryDelay = (null == timeBetweenRetry) ? defaultRetryDelay : Integer.parseInt(timeBetweenRetry);
		this.optInSemaphore = semaphore;
		this.purchaseResponse = purchaseResponse;
		this.transaction = transaction;
		this.httpHandler = httpHandler;
		// Store the MT messages to be sent out with the PIN
		this.mtMessageList = mtMessageList;
	}
	
	@Override
	public final void run()
	{
		String pinText = null;

		final PaymentPanelActivity activity = mActivityRef.get();
		
		// If any of these is missing, nothing is sent and no completion message is posted.
		if (activity == null || handler == null || purchaseResponse == null) return;

		// Actions run in the order the purchase response lists them. A PIN exists only if a
		// WAIT_FOR_MT action came before SEND_PIN.
		for (String opWFAction : purchaseResponse.getWorkflowActions())
		{
			// Wait for an MT message to arrive (due to the MO message we just sent)
			if (opWFAction.equalsIgnoreCase("WAIT_FOR_MT") ) 
			{
				Logger.debug("Opt In Runnable", "Waiting for MT");

				try
				{
					// Blocks until another thread releases a permit. The head of mtMessageList is
					// then taken, so an MT must already be in the list when the permit is
					// released.
					optInSemaphore.acquire();
				}
				catch (InterruptedException e)
				{
					Logger.debug("Opt In Runnable", "Interrupted waiting for Opt In");
					// Returns without posting 109, so the handler never gets a completion message.
					return;
				}
				// Retrieve the PIN text (if there is more than one MT message to be tested/processed
				// then modify this code accordingly).
				pinText = mtMessageList.remove(0);
			}
			
			// Send the MO message(s)
			else if (opWFAction.equalsIgnoreCase("SEND_MO"))
			{
				Logger.debug("Opt In Runnable", "Sending MO Message(s)");
				
				for (MoMessage msg : messageList)
				{
					Logger.debug("Opt In Runnable", "Sending SMS [" + msg.getMessage() + "] to " +  msg.getShortCode());
					// Every MO is sent to its own short code, followed by a retryDelay pause,
					// including after the last one.
					smsHandler.createSender().sendSms(activity, msg.getShortCode(), transaction.getMsisdn(), msg.getMessage());
					
					try
					{
						Thread.sleep(retryDelay);
					}
					catch (InterruptedException e)
					{
						Logger.info("Opt In Runnable", "Sms Response Thread interrupted - exiting");
						return;
					}
				}
			}
			
			// Send the PIN
			else if (opWFAction.equalsIgnoreCase("SEND_PIN"))
			{
				Logger.debug("Opt In Runnable", "Sending PIN");

				// pinText is still null here if no WAIT_FOR_MT action ran first.
				transaction.setPinMessage(pinText);
				// The response is not checked
				httpHandler.fetch(transaction.getPinUrl());
			}
		}	
		// Posted after all actions have run, whatever the PIN fetch returned.
		handler.sendEmptyMessage(109);
	}
}
