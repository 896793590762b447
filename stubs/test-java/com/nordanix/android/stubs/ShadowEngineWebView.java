/*
 * Stand-in for the web engine's view part of a WebView. Under Robolectric a WebView's engine is an
 * empty proxy: the view never takes the frame its parent lays out (it stays 0x0) and keeps the
 * "will not draw" flag, so its onDraw never runs. A device's engine takes the frame and clears the
 * flag; this shadow does both and keeps the rest of Robolectric's ShadowWebView.
 */
package com.nordanix.android.stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.view.View;
import android.webkit.WebView;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(WebView.class)
public class ShadowEngineWebView extends ShadowWebView
{
	@RealObject private WebView m_view;

	@Override
	@Implementation
	public void ensureProviderCreated()
	{
		super.ensureProviderCreated();
		m_view.setWillNotDraw(false);
	}

	@Implementation
	protected boolean setFrame(int left, int top, int right, int bottom)
	{
		return reflector(ViewReflector.class, m_view).setFrame(left, top, right, bottom);
	}

	@ForType(View.class)
	interface ViewReflector
	{
		@Direct
		boolean setFrame(int left, int top, int right, int bottom);
	}
}
