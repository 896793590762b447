package app.payment.http;

import android.os.CountDownTimer;

import display2.PaymentProgress;
import display2.PaymentStatus;
import display2.PaymentViewContract;
import logging.Logger;

/**
 * When running in offline mode, this steps the view through
 * a simulated payment workflow.
 */
public final class OfflineCountdown extends CountDownTimer
{
	private PaymentViewContract viewHandler;
	
	/**
	 * Counts the pretend flow.
	 * @param viewHandler Handles updating the interface elements.
	 */
	public OfflineCountdown(PaymentViewContract viewHandler)
	{
		// The run lasts 12 s with a tick every 2 s, so ticks land just below 12000, 10000, 8000,
		// 6000, 4000 and 2000 ms remaining.
		super(12000, 2000);
		this.viewHandler = viewHandler;
	}

	/**
	 * Updates the interface elements for offline mode.
	 */
	@Override
	public final void onTick(long time)
	{
		Logger.debug("Offline Mode", "Tick: " + time);
		
		// Remaining time counts down, so the stages run from the last branch up. The first tick
		// sets IN_PROGRESS and START.
		if(time < 4000)
		{
			viewHandler.setPaymentProgress(PaymentProgress.VERIFY_CALL);
		}
		else if(time <= 6000)
		{
			viewHandler.setPaymentProgress(PaymentProgress.SENT_CONFIRM_SMS);
		}
		else if(time <= 8000)
		{
			viewHandler.setPaymentProgress(PaymentProgress.PURCHASE_RESPONSE);
		}
		else if(time <= 10000)
		{
			viewHandler.setPaymentProgress(PaymentProgress.PURCHASE_CALL);
		}
		else if(time <= 12000)
		{
			viewHandler.setPaymentStatus(PaymentStatus.IN_PROGRESS);
			viewHandler.setPaymentProgress(PaymentProgress.START);
		}
	}

	/**
	 * Marks the simulated payment as successful.
	 */
	@Override
	public final void onFinish()
	{
		// Status becomes SUCCESS only when the timer runs out. Progress stays at the step set on
		// the last tick.
		viewHandler.setPaymentStatus(PaymentStatus.SUCCESS);
	}
}
