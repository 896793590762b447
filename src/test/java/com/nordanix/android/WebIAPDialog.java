package com.nordanix.android;

import android.graphics.Bitmap;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Not part of the test run (like StartGame): in the running game, native asks for a web purchase
 * and the dialog's window is written to target/webiap.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WebIAPDialog
{
	@Test
	public void show() throws Exception
	{
		WebIAPTest.request(NativeDriver.runningGame());
		File png = new File("target/webiap.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			WebIAPTest.drawDialog().compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("The purchase dialog is in " + png.getAbsolutePath());
	}
}
