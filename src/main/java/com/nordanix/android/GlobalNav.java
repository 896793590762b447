package com.nordanix.android;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * The global nav dialog, owned by GlobalNavActivity: a tab strip above GlobalNavMainView. Only
 * the settings tab (0) has a page of its own; the main view draws it.
 */
public class GlobalNav
{
	public static GlobalNav instance = null;

	/**
	 * The screen width. GNSWidgetCollection centres its touch area on the screen width while the
	 * widgets draw from the view's left edge, and the two only agree on a screen-wide view. Set by
	 * init, before GlobalNavMainView reads it.
	 */
	public static int DIALOG_WIDTH = 1;

	/**
	 * Only index 8, the settings page background tile, is used.
	 */
	public Drawable[] GNS_IMAGES = new Drawable[9];

	public GlobalNavMainView m_mainView = null;
	public TabView m_tabView = null;
	/**
	 * Set when the tab changes; the main view clears its web history when the next page finishes.
	 */
	public boolean m_destroyHistory = false;
	public String m_appID = null;

	private Dialog m_dialog = null;

	public GlobalNav()
	{
		instance = this;
	}

	public void init()
	{
		Debug.log("~~ GlobalNav.init()");
		DIALOG_WIDTH = GluUtil.getScreenWidth();
		GNS_IMAGES[8] = GluUtil.getDrawable(R.drawable.gns_settings_bg);

		m_dialog = new Dialog(GlobalNavActivity.instance, android.R.style.Theme_NoTitleBar_Fullscreen);
		m_dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				handleBackKey();
			}
		});

		m_tabView = new TabView(GlobalNavActivity.instance);
		m_mainView = new GlobalNavMainView();

		LinearLayout layout = new LinearLayout(GlobalNavActivity.instance);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(m_tabView, DIALOG_WIDTH, m_tabView.m_settingsIcon.getIntrinsicHeight());
		layout.addView(m_mainView, DIALOG_WIDTH, ViewGroup.LayoutParams.FILL_PARENT);
		m_dialog.setContentView(layout);
	}

	/**
	 * Back with nothing left to go back to closes the dialog and its activity.
	 */
	public void handleBackKey()
	{
		dismissDialog();
		GlobalNavActivity.instance.finishApp();
	}

	public void showGlobalNavDialog()
	{
		m_dialog.show();
	}

	public void dismissDialog()
	{
		m_dialog.dismiss();
	}

	public boolean isShowing()
	{
		return m_dialog.isShowing();
	}

	public void setValidTabs(boolean[] validTabs)
	{
		m_tabView.m_validTabs = validTabs;
		m_tabView.invalidate();
	}

	public void setTab(int tab)
	{
		m_tabView.m_selectedTab = tab;
		m_destroyHistory = true;
		m_tabView.invalidate();
		m_mainView.invalidate();
	}

	public void setAboutText(String text)
	{
		m_mainView.setAboutText(text);
	}

	public void setAppID(String appID)
	{
		m_appID = appID;
	}

	/**
	 * The tab strip. It shows the settings tab while that tab is valid; no other tab has a page.
	 */
	public static class TabView extends View
	{
		public boolean[] m_validTabs = null;
		public int m_selectedTab = 0;
		public Drawable m_settingsIcon = null;

		public TabView(Context context)
		{
			super(context);
			m_settingsIcon = GluUtil.getDrawable(R.drawable.gns_settings);
		}

		public int getSelectedTab()
		{
			return m_selectedTab;
		}

		@Override
		public void onDraw(Canvas canvas)
		{
			GluUtil.drawImageTiled(canvas, GlobalNav.instance.GNS_IMAGES[8], 0, 0, getWidth(), getHeight());
			if (m_validTabs != null && m_validTabs[0])
			{
				GluUtil.drawImage(canvas, m_settingsIcon, GlobalNavMainView.ROUND_RECT_PADDING, 0);
			}
		}
	}
}
