/*
 * Hosts the navigation screen and routes dialog and view changes onto the activity's creating
 * thread through one Handler. Callers queue events in the static sm_events vector, and
 * createEventsArray must run first because the vector starts null. onCreate builds GlobalNav and
 * then hands every queued event to GluJNICallback.gnsEvent in arrival order. The open, close and
 * switch methods only post message codes; handleMessage does the work, reading dialog state held
 * on GameLet.instance. Button clicks and cancels go to GameLet's dialog callback, and onDestroy
 * notifies native code and clears the static instances.
 */
package com.nordanix.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import java.util.Vector;

public class GlobalNavActivity extends Activity implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener
{
	/**
	 * Set in onCreate and cleared in onDestroy; the handler uses it as the dialog context and
	 * listener.
	 */
	public static GlobalNavActivity instance			= null;
	
	public static final int HANDLER_MESSAGE_GNS_OPEN_DIALOG = 13;
	public static final int HANDLER_MESSAGE_GNS_CLOSE_DIALOG = 14;
	public static final int HANDLER_MESSAGE_OPEN_MODAL_DIALOG = 16;
	public static final int HANDLER_MESSAGE_CLOSE_MODAL_DIALOG = 17;
	public static final int HANDLER_MESSAGE_SWITCH_VIEWS = 18;
	
	public static Vector<GlobalNavEvent> sm_events = null;
	public static int sm_widgetCount						= 0;

    private View m_tmpView = null;

    /**
     * Created with the no-argument Handler constructor, so it is bound to the looper of the thread
     * that constructs the activity, and each message below runs there one at a time.
     */
    public Handler m_viewManipulationHandler = new Handler()
    {
        @Override
        public void handleMessage(Message aMsg)
        {
            int message = aMsg.what;
            Debug.log("~~ handleMessage(" + message + ")");

            if (message == HANDLER_MESSAGE_GNS_OPEN_DIALOG)
            {
                GlobalNav.instance.showGlobalNavDialog();
            }
            else if (message == HANDLER_MESSAGE_GNS_CLOSE_DIALOG)
            {
                GlobalNav.instance.dismissDialog();
                finishApp();
            }
            else if (message == HANDLER_MESSAGE_OPEN_MODAL_DIALOG)
            {
                if (GameLet.instance.m_modalDialog == null ||	!GameLet.instance.m_modalDialog.isShowing())
                {
                    // Spaces dialogs apart: if the last one closed less than DIALOG_LIMIT_TIMER ms
                    // ago, the handler thread sleeps for the remainder. With a 1000 ms limit and a
                    // close 300 ms ago, it sleeps 700 ms, and nothing else runs on that thread
                    // meanwhile.
                    int timeSinceLastClose = (int) (System.currentTimeMillis() - GameLet.instance.m_lastDialogCloseAt);
                    if (timeSinceLastClose < GameLet.DIALOG_LIMIT_TIMER) GluUtil.sleep(GameLet.DIALOG_LIMIT_TIMER - timeSinceLastClose);

                    AlertDialog.Builder adb = new AlertDialog.Builder(instance);
                    adb.setCancelable(true);
                    adb.setOnCancelListener(instance);
                    GameLet.instance.m_modalDialog = adb.create();
                    GameLet.instance.m_modalDialog.setTitle(GameLet.instance.m_modalDialogTitle);
                    GameLet.instance.m_modalDialog.setMessage(GameLet.instance.m_modalDialogText);
                    // A single button goes in the neutral slot; two buttons use positive and
                    // negative, and those codes reach onClick as which.
                    if (GameLet.instance.m_buttonTwoText == null)
                    {
                        GameLet.instance.m_modalDialog.setButton(DialogInterface.BUTTON_NEUTRAL, GameLet.instance.m_buttonOneText, instance);
                    }
                    else
                    {
                        GameLet.instance.m_modalDialog.setButton(DialogInterface.BUTTON_POSITIVE, GameLet.instance.m_buttonOneText, instance);
                        GameLet.instance.m_modalDialog.setButton(DialogInterface.BUTTON_NEGATIVE, GameLet.instance.m_buttonTwoText, instance);
                    }
                    GameLet.instance.m_modalDialog.show();
                }
            }
            else if (message == HANDLER_MESSAGE_CLOSE_MODAL_DIALOG)
            {
                if (GameLet.instance.m_modalDialog != null && GameLet.instance.m_modalDialog.isShowing())
                {
                    GameLet.instance.handleModalDialogClosed();
                    GameLet.instance.m_modalDialog.dismiss();
                }
            }
            else if (message == HANDLER_MESSAGE_SWITCH_VIEWS)
            {
              // Reads m_tmpView when the message runs, not when it was sent, so two quick
              // switchView calls both show the later view.
              instance.setContentView(m_tmpView);
            }
        }
    };
	
	public static void createEventsArray()
	{
		sm_events = new Vector<GlobalNavEvent>();
		sm_widgetCount = 0;
	}
	
	/**
	 * Codes 9 to 12 count as widget events and increase sm_widgetCount; other codes are only
	 * queued. Throws NullPointerException if createEventsArray has not run.
	 */
	public static void queueEvent(int event, int iParam, byte[] paramBA, char[] paramCA)
	{
		sm_events.addElement(new GlobalNavEvent(event, iParam, paramBA, paramCA));
		
		// widget events
		if (event == 9)
			sm_widgetCount++;
		else if (event == 10)
			sm_widgetCount++;
		else if (event == 11)
			sm_widgetCount++;
		else if (event == 12)
			sm_widgetCount++;
	}
	
	@Override
	public void onCreate(Bundle inState)
	{
		Debug.log("~~ GlobalNavActivity.onCreate");
		super.onCreate(inState);
		
		instance = this;
		
		new GlobalNav();
		GlobalNav.instance.init();

        // Each flush passes the head event on and then removes it, which is what lets this loop
        // end. Events queued during gnsEvent land at the tail and are drained too.
        while (sm_events.size() > 0)
        {	
			GlobalNavEvent gnse = sm_events.elementAt(0);
			gnse.flush();
		}
	}
	
	@Override
	public void onStart()
	{
		Debug.log("~~ GlobalNavActivity.onStart");
		super.onStart();
	}
	
	@Override
	public void onPause()
	{
		Debug.log("~~ GlobalNavActivity.onPause");
		super.onPause();
	}
	
	@Override
	public void onResume()
	{
		Debug.log("~~ GlobalNavActivity.onResume");
		super.onResume();
	}
	
	@Override
	public void onDestroy()
	{
		Debug.log("~~ GlobalNavActivity.onDestroy");
		
		// notify native code
		if (GameLet.instance != null && !GameLet.instance.nativeNotReady())
		{	
			GluJNI.gnsCallbackEvent(256, 0, null);
		}
		
		instance = null;
		GlobalNav.instance = null;
		GNSWidgetCollection.instance = null;
		
		// Leaves an empty queue and a zero widget count for the next onCreate.
		createEventsArray();
		
		super.onDestroy();
	}
	
	@Override
	public void onStop()
	{
		Debug.log("~~ GlobalNavActivity.onStop");
		super.onStop();
	}
	
	@Override
	public void onRestart()
	{
		Debug.log("~~ GlobalNavActivity.onRestart");
		super.onRestart();
	}
	
	public void finishApp()
	{
		Debug.log("~~ GlobalNavActivity.finishApp() called");
		finish();
	}
	
    public static class GlobalNavEvent
	{
		int event;
		int iParam;
		byte paramBA[];
		char paramCA[];
		
		public GlobalNavEvent(int event, int iParam, byte[] paramBA, char[] paramCA)
		{
			this.event = event;
			this.iParam = iParam;
			this.paramBA = paramBA;
			this.paramCA = paramCA;
		}
		
		public void flush()
		{
			GluJNICallback.gnsEvent(event, iParam, paramBA, paramCA);
			sm_events.removeElementAt(0);
		}
	}
	
    public void handlerOpenModalDialog()
    {
        m_viewManipulationHandler.sendEmptyMessage(HANDLER_MESSAGE_OPEN_MODAL_DIALOG);
    }

    public void handlerCloseModalDialog()
    {
        m_viewManipulationHandler.sendEmptyMessage(HANDLER_MESSAGE_CLOSE_MODAL_DIALOG);
    }

    public void openGNSDialog()
    {
        m_viewManipulationHandler.sendEmptyMessage(HANDLER_MESSAGE_GNS_OPEN_DIALOG);
    }

    public void closeGNSDialog()
    {
        m_viewManipulationHandler.sendEmptyMessage(HANDLER_MESSAGE_GNS_CLOSE_DIALOG);
    }

    public void switchView(View view)
    {
        m_tmpView = view;
        m_viewManipulationHandler.sendEmptyMessage(HANDLER_MESSAGE_SWITCH_VIEWS);
    }

    /**
     * A cancel is reported to the callback as the negative button, and then the close is recorded.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
        GameLet.instance.handleModalDialogClosed();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Stays true unless the callback exists and returns without throwing; only in that case
        // does this method skip dismissing the dialog.
        boolean fail = true;

        if (GameLet.instance.m_dialogCallback != null) {

            try {
                GameLet.instance.m_dialogCallback.invoke(null, which);
                fail = false;
            } catch (Exception ex) {

                Debug.log("Error: Exception with the modal dialog callback.", ex);

            }

        }

        if (fail) {
            Debug.log("No callback provided (or usable) for this dialog. This onClick action will close the dialog.");
            GameLet.instance.handleModalDialogClosed();
            GameLet.instance.m_modalDialog.dismiss();
        }

    }

}
