package app.payment.http;

import android.os.CountDownTimer;
import android.os.Handler;

import logging.Logger;

/**
 * Used for timeouts
 */
public final class TimeoutTimer extends CountDownTimer
{
	private Handler handler;
	private Long delayTime;
	private boolean delayReached;

	/**
	 * The base timeout, timeout delay time, and timer manipulation functionality.
	 * @param timeout Length of time before the timeout is reported
	 * @param pDelayTime Remaining time below which the delay messaging is shown
	 * @param paymentPanelHandler Message handler used to communicate back to the main UI thread.
	 */
	public TimeoutTimer(Long timeout, Long pDelayTime, Handler paymentPanelHandler)
	{
		// Ticks come every 10 s. With a 60000 ms timeout and a 25000 ms delay, 112 is sent at the
		// tick near 20000 ms left.
		super(timeout, /* interval: */ 10000);
		handler = paymentPanelHandler;
		delayReached = false;
		delayTime = pDelayTime;
	}

	/**
	 * This method reports the timeout to the handler.
	 */
	@Override
	public final void onFinish()
	{
		// 201 is posted once the full timeout elapses, unless the timer was cancelled.
		handler.obtainMessage(201).sendToTarget();
	}

	/**
	 * This method reports once to the handler when the delay time is reached.
	 */
	@Override
	public final void onTick(long left)
	{
		if(!delayReached)
		{
			Logger.debug("Timeout Check", "Delay Time [" + delayTime + "] Tick [" + left + "]");
			
			// Strictly less than delayTime. Once delayReached is set, 112 is never sent again.
			if(delayTime > left)
			{
				delayReached = true;
				handler.obtainMessage(112).sendToTarget();
			}
		}
	}
}
