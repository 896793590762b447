package com.nordanix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The game itself, once the data is present: the native loop, input, lifecycle and callbacks. */
@RunWith(RobolectricTestRunner.class)
public class GamePlayTest
{
	/** The calls that reached the native stand-in, without their prefix. */
	static List<String> calls() throws Exception
	{
		List<String> calls = new ArrayList<>();
		for (String line : GameScreen.nativeCalls().split("\n")) {
			if (!line.isEmpty()) {
				calls.add(line.substring("glujni: ".length()));
			}
		}
		return calls;
	}

	static int count(List<String> calls, String prefix)
	{
		return (int) calls.stream().filter(c -> c.startsWith(prefix)).count();
	}

	/** Plays until native has ticked that many times in all. */
	static void untilTicks(GameScreen screen, int ticks)
	{
		screen.until(() -> {
			try {
				return count(calls(), "tickAndDraw") >= ticks;
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		}, 10000);
	}

	@Test
	public void theGameViewInitsNativeOnceThenTicksAtTheThrottledRate() throws Exception
	{
		GameScreen screen = GameScreen.playGame();
		untilTicks(screen, 3);
		int before = count(calls(), "tickAndDraw");
		long start = System.currentTimeMillis();
		while (System.currentTimeMillis() - start < 1000) {
			screen.frame();
		}
		int perSecond = count(calls(), "tickAndDraw") - before;

		List<String> calls = calls();
		assertEquals(1, count(calls, "initResPaths"));
		assertEquals(1, count(calls, "initNativeLibrary"));
		int paths = calls.indexOf("initResPaths");
		assertTrue(calls.toString(), calls.indexOf("initGLAttributes 565 1 1 16 0") < paths
				&& calls.get(paths + 1).startsWith("initNativeLibrary") && calls.get(paths + 2).startsWith("tickAndDraw"));
		// The GL thread draws every 16 ms; the throttle holds native to a tick per 40 ms or more.
		for (String tick : calls.subList(paths + 2, calls.size())) {
			int delta = Integer.parseInt(tick.split(" ")[1]);
			assertTrue(tick, tick.endsWith(" 1") && delta >= 40 && delta < 333);
		}
		assertTrue("ticks in a second: " + perSecond, perSecond >= 15 && perSecond <= 26);
	}
}
