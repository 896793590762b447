package com.nordanix.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import com.nordanix.android.stubs.ShadowGLSurfaceView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Plays the device's screen for a run: launches GameLet, and frame after frame idles the main
 * looper and draws the window, as a device's screen refresh would. Also taps and reads what
 * reached the native stand-in.
 */
public class GameScreen
{
	public static final File NATIVE_LOG = new File(System.getenv("GLUJNI_LOG"));

	public ActivityController<GameLet> controller;
	public GameLet game;
	private Bitmap m_frame;

	public static GameScreen launch()
	{
		// Games of earlier runs in this sandbox would otherwise go on ticking into this one's record.
		ShadowGLSurfaceView.endAll();
		NATIVE_LOG.delete();
		GameScreen screen = new GameScreen();
		screen.controller = Robolectric.buildActivity(GameLet.class).setup().windowFocusChanged(true);
		screen.game = screen.controller.get();
		return screen;
	}

	/**
	 * One screen refresh, about 16 ms: moves the main thread's clock on by that much, runs what is
	 * due there, draws the window, and gives the other threads that time for real.
	 */
	public void frame()
	{
		ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
		View root = game.getWindow().getDecorView();
		if (m_frame == null || m_frame.getWidth() != root.getWidth() || m_frame.getHeight() != root.getHeight()) {
			m_frame = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		}
		root.draw(new Canvas(m_frame));
		try {
			Thread.sleep(16);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/** Refreshes the screen until the condition holds; fails after the time given. */
	public void until(BooleanSupplier condition, long timeoutMs)
	{
		long end = System.currentTimeMillis() + timeoutMs;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("screen did not reach the expected state in " + timeoutMs + " ms");
			}
			frame();
		}
	}

	public void tap(int x, int y)
	{
		View root = game.getWindow().getDecorView();
		long now = SystemClock.uptimeMillis();
		root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		frame();
		root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		frame();
	}

	/** Taps the download screen's widget with that id where the screen draws it. */
	public void tapWidget(int widgetId)
	{
		ResFileDownloadView view = ResFileDownloadView.instance;
		for (ResFileDownloadView.GluWidget widget : view.m_widgets) {
			if (widget.m_widgetID == widgetId) {
				int[] at = new int[2];
				view.getLocationInWindow(at);
				tap(at[0] + (widget.m_x + widget.m_dx) / 2, at[1] + (widget.m_y + widget.m_dy) / 2);
				return;
			}
		}
		throw new AssertionError("no widget " + widgetId + " on the download screen");
	}

	/** The save directory of the app, where a download to phone memory puts the game data. */
	public static File saveDirectory()
	{
		return RuntimeEnvironment.getApplication().getDir("save", 0);
	}

	/**
	 * Puts the game data of a screen class (row 0 HVGA, 1 WVGA, 2 DVGA of GenSettings' tables) in
	 * the directory, as a finished download leaves it: the marker file and every pack file at its
	 * exact size.
	 */
	public static void placeGameData(File dir, int row) throws Exception
	{
		dir.mkdirs();
		placeFile(new File(dir, GameLet.RESOURCE_FILENAME), 1);
		for (int i = 0; i < GenSettings.SPECIAL_RES_FILENAME_ARRAY[row].length; i++) {
			placeFile(new File(dir, GenSettings.SPECIAL_RES_FILENAME_ARRAY[row][i]), GenSettings.SPECIAL_RES_FILESIZE_ARRAY[row][i]);
		}
	}

	/** A file of that size, its directory made where missing. */
	static void placeFile(File file, long size) throws Exception
	{
		file.getParentFile().mkdirs();
		try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
			out.setLength(size);
		}
	}

	/**
	 * Launches with the game data in place (HVGA, the default screen here) and taps Play: the
	 * running game, with the game view and native initialised.
	 */
	public static GameScreen playGame() throws Exception
	{
		return playGame(0);
	}

	/** As playGame(), with the game data of that row of GenSettings' tables. */
	public static GameScreen playGame(int row) throws Exception
	{
		placeGameData(saveDirectory(), row);
		GameScreen screen = launch();
		screen.tapPlay();
		return screen;
	}

	/** Taps Play on the download screen (the game data in place) and waits until the game runs. */
	public void tapPlay()
	{
		until(() -> ResFileDownloadView.instance != null
				&& ResFileDownloadView.instance.m_state == ResFileDownloadView.ST_PLAY_DELETE_PROMPT, 10000);
		tapWidget(ResFileDownloadView.WIDGET_ID_PLAY);
		until(() -> GluView.instance != null && GameLet.instance.m_JNIinit, 10000);
	}

	public void savePng(File file) throws Exception
	{
		frame();
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			m_frame.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** The calls that reached the native stand-in so far, one line each. */
	public static String nativeCalls() throws Exception
	{
		return NATIVE_LOG.exists() ? new String(Files.readAllBytes(NATIVE_LOG.toPath())) : "";
	}
}
