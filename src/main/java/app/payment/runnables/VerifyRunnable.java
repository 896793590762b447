/*
 * Polls the verify URL from a worker thread until the result code stops matching the in-progress
 * code, then reports the outcome to the payment panel handler. Every timing and limit comes from
 * the prepare response, and the times arrive in seconds and are turned into milliseconds. The
 * handler gets 110 before the first request, then exactly one closing message: 201 with the wait
 * message on timeout, 301 when the error budget runs out, 303 with the result message for a
 * failure code, 305 for an invalid response, or 111 with the response on success.
 */
package app.payment.runnables;

import android.os.Handler;

import com.garsafen.mobile.android.PaymentPanelActivity;
import com.garsafen.mobile.api.Transaction;

import display2.PaymentViewContract;
import http.HttpApiClient;
import logging.Logger;
import xml.ApiResult;
import xml.mobile.MobileResponse;
import xml.payment.PaymentResponse;

import java.lang.ref.WeakReference;

/**
 * This runnable makes calls out to the verify call and keeps a reference to the prepare and transaction
 * objects. It polls until the transaction is no longer in progress, times out or fails.
 */
public final class VerifyRunnable implements Runnable
{
	private Transaction transaction;
	private Handler handler;
	private HttpApiClient httpHandler;
	private MobileResponse prepareResponse;
	private PaymentViewContract viewHandler;
	/**
	 * Held weakly so the runnable does not keep the activity alive; run() does nothing once it has
	 * been collected.
	 */
	private WeakReference<PaymentPanelActivity> activityRef;

	/**
	 * Stores all of the variables needed to verify the purchase.
	 */
	public VerifyRunnable(PaymentPanelActivity activity, Handler paymentPanelHandler, HttpApiClient httpHandler, Transaction transaction, MobileResponse prepareResponse, PaymentViewContract viewHandler)
	{
		activityRef = new WeakReference<PaymentPanelActivity>(activity);
		handler = paymentPanelHandler;
		this.httpHandler = httpHandler;
		this.transaction = transaction;
		this.prepareResponse = prepareResponse;
		this.viewHandler = viewHandler;
	}
	
	@Override
	public final void run()
	{
		final PaymentPanelActivity activity = activityRef.get();
		ApiResult verifyResponse = null;
		Long startTime = 0L;
		Long currentTime = 0L;
		Long totalTimeSpent = 0L;
		boolean delayMessageAdded = false;
		
		if(null != activity && null != handler && null != transaction && null != httpHandler && null != prepareResponse)
		{
			// Sent before the first verify request, whatever that request returns.
			handler.sendEmptyMessage(110);

			String verifyUrl = transaction.getVerifyUrl();
			
			Logger.info("Transaction Verify", "Final verify");
			Logger.info("Transaction Verify", "url: " + verifyUrl);

			verifyResponse = httpHandler.getVerifyResponse(verifyUrl);

			// Verify Loop Variables
			Integer inProgressCode = Integer.parseInt(prepareResponse.getVerifyInProgressCode());
			Integer successCode = Integer.parseInt(prepareResponse.getVerifySuccessCode());
			// For example, a wait of "60" becomes 60000 ms before the timeout message is sent.
			Long timeToWait = Long.parseLong(prepareResponse.getVerifyTimeToWait()) * 1000;
			Long timeToDelay = Long.parseLong(prepareResponse.getVerifyTimeToDelay()) * 1000;
			// Only null responses from requests made inside the loop use this up; a null from the
			// first request is not counted.
			Integer errorCount = Integer.parseInt(prepareResponse.getVerifyErrorCount());
			
			String delayMessage = prepareResponse.getVerifyDelayMessage();
			String waitMessage = prepareResponse.getVerifyWaitMessage();
			
			// This is the starting sleep between polls, and it grows by 1000 ms on each pass.
			Integer timeBetweenRetry = Integer.parseInt(prepareResponse.getVerifyTimeBetweenRetry()) * 1000;
			
			startTime = System.currentTimeMillis();
			
			if(timeBetweenRetry == null || delayMessage == null || waitMessage == null || errorCount == null || inProgressCode == null || successCode == null || timeToDelay == null || timeToDelay == null || timeToWait == null)
			{
				Logger.debug("Transaction Verify", "Null values from prepare call");
			}
			
			// A null response (network error) keeps the loop polling just like the in-progress
			// code; any other code ends it.
			while((verifyResponse == null) || (verifyResponse.getResultCode() == inProgressCode))
			{
				currentTime = System.currentTimeMillis();
				// Elapsed time is taken before the sleep, so the delay and timeout checks lag by
				// one sleep interval.
				totalTimeSpent = (currentTime - startTime);

				Logger.info("Transaction Verify", "Time Passed: " + Long.toString(totalTimeSpent));
				
				if (verifyResponse == null) 
				{
					Logger.info("Transaction Verify", "Network error during verify - will retry");
				}
				else if (verifyResponse.getResultCode() == 23)
				{
						Logger.info("Transaction Verify", "Still in progress...retrying");
				}
				
				try
				{
					Thread.sleep(timeBetweenRetry);
				}
				catch (InterruptedException e)
				{
					Logger.info("Transaction Verify", "http verify thread interrupted - exiting");
					return;
				}
				
				// The flag makes the tag line switch to the delay message only once.
				if(delayMessageAdded == false && totalTimeSpent > timeToDelay)
				{
					viewHandler.setTagLineText(delayMessage);
					delayMessageAdded = true;
				}
				
				if(totalTimeSpent > timeToWait)
				{
					// On timeout the loop returns at once, without making another request.
					handler.obtainMessage(201, waitMessage).sendToTarget();
					if (verifyResponse != null) Logger.info("Transaction Verify", verifyResponse.toString());
					return;
				}
				
				// Set a slightly different value each time
				timeBetweenRetry += 1000;
				
				// Make the call
				verifyResponse = (PaymentResponse) httpHandler.getVerifyResponse(verifyUrl);

				// If we don't get a response, either 1) retry, 2) issue error
				if (verifyResponse == null)
				{
					// Pre-decrement: with a count of 3, the third null response inside the loop
					// takes it 3 to 2 to 1 to 0 and sends 301.
					if(--errorCount == 0)
					{
						handler.sendEmptyMessage(301);
						return;
					}
				}
			}
			
			// Check for null values before reporting the result.
			if(null != activity && null != httpHandler)
			{
				// verify check. we got a result
				if (verifyResponse.getResultCode() != successCode)
				{
					// Verify failed; report the result message
					handler.obtainMessage(303, verifyResponse.getResultMessage()).sendToTarget();
					// Reached when the loop ended on a code that is neither in progress nor
					// success.
					Logger.info("Transaction Verify", verifyResponse.toString());
					return;
				}
				else if(!verifyResponse.isValidResponse())
				{
					// The code matched success, but the response failed its validity check, so it
					// is reported apart from a failure code.
					handler.sendEmptyMessage(305);
					return;
				}
				// Report the successful verify.
				handler.obtainMessage(111, verifyResponse).sendToTarget();
			}
		}
	}
}
