package app.payment.http;

import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;

import com.garsafen.mobile.api.Result;

import http.HttpApiClient;
import xml.mobile.MobileResponse;
import xml.payment.PaymentResponse;

/**
 * This class generates a verify call that is retried
 * up to three times when no response is received.
 */
public final class VerifyRetryTask extends VerifyResponseTask
{
	private Handler handler;
	private MobileResponse prepareResponse;
	/**
	 * Number of earlier attempts. Retries stop once it reaches 3.
	 */
	private int retryCount;
	
	/**
	 * Stores all of the data we need to try and verify the purchase again.
	 * @param paymentPanelHandler Message handler used to communicate back to the main UI thread.
	 * @param prepareResponse Prepare response object.
	 * @param httpHandler Handles the http requests.
	 * @param retryCount Number of times this call has been retried.
	 */
	public VerifyRetryTask(Handler paymentPanelHandler, MobileResponse prepareResponse, HttpApiClient httpHandler, int retryCount)
	{
		super(httpHandler);
		handler = paymentPanelHandler;
		this.prepareResponse = prepareResponse;
		this.retryCount = retryCount;
	}

	/**
	 * This processes the initial or additional call to verify and determines if
	 * the xml response has been processed correctly.
	 */
	@Override
	protected final void onVerifyResult(PaymentResponse verifyResponse)
	{
		// The verify returned a response
		if (verifyResponse != null)
		{
			// The prepare response holds the codes as strings, so the numeric result is compared
			// as text, for example 23 becomes "23".
			String verifyResultCode = String.valueOf(verifyResponse.getResultCode());
			// Any code other than in-progress or success is a failure and is reported with the
			// server's message.
			if(!verifyResultCode.equals(prepareResponse.getVerifyInProgressCode()) && !verifyResultCode.equals(prepareResponse.getVerifySuccessCode()))
			{
				handler.obtainMessage(303, verifyResponse.getResultMessage()).sendToTarget();
			}
			else if(verifyResultCode.equals(prepareResponse.getVerifySuccessCode()))
			{
				if(!verifyResponse.isValidResponse())
				{
					handler.obtainMessage(305).sendToTarget();
					return;
				}
				// A new response carrying only Result.OK is sent, not the verify response itself.
				PaymentResponse response = new PaymentResponse();
				response.setResult(Result.OK);
				handler.obtainMessage(111, response).sendToTarget();
			}
			else
			{
				// Still in progress: 108 hands the next step back to the handler.
				handler.obtainMessage(108).sendToTarget();
			}
		}
		// This happens when we get no data at all
		else
		{
			// Starting from 0, counts 0, 1 and 2 schedule a retry. An empty response at count 3
			// posts 301.
			if(retryCount < 3)
			{
				Log.d("Boku HTTP Call", "No Result for initial Verify, Trying again in 5 seconds");
				// Interval equals duration, so only onFinish matters, five seconds later. The next
				// attempt count is carried as the message object.
				new CountDownTimer(5000, 5000){
				    @Override
				    public void onTick(long millisUntilFinished) {}
				    @Override
				     public void onFinish(){
				         handler.obtainMessage(106, retryCount + 1).sendToTarget();
				    }
				}.start();
			}
			else
			{
				handler.obtainMessage(301).sendToTarget();
			}
		}
	}
}
