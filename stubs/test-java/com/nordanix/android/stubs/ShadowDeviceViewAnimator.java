/*
 * Stand-in for the device's ViewAnimator.setDisplayedChild: on a device an index out of range
 * wraps (at or past the end to the first child, below zero to the last), so an error panel added
 * as the only child and shown with index -1 is shown. Robolectric's own shadow does not wrap and
 * hides every child; this one wraps the index as the device does first.
 */
package com.nordanix.android.stubs;

import android.view.ViewGroup;
import android.widget.ViewAnimator;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowViewAnimator;

@Implements(ViewAnimator.class)
public class ShadowDeviceViewAnimator extends ShadowViewAnimator
{
	@RealObject
	private ViewGroup real;

	@Override
	@Implementation
	protected void setDisplayedChild(int whichChild)
	{
		int count = real.getChildCount();
		super.setDisplayedChild(whichChild >= count ? 0 : whichChild < 0 ? count - 1 : whichChild);
	}
}
