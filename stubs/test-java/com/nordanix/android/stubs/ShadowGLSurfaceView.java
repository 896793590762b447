/*
 * Stand-in for the device's GL surface and GL thread: under Robolectric a GLSurfaceView has no
 * surface and never calls its Renderer. This shadow runs the renderer on a thread of its own, as
 * the platform's GL thread does: onSurfaceCreated and onSurfaceChanged (once the view has a size),
 * then onDrawFrame about 60 times a second while the view is not paused, until it leaves its window, with a GL10 that
 * draws nothing and answers glGetString(GL_EXTENSIONS) with the system property "gl.extensions".
 * As on a device, onPause returns only once the GL thread is out of the frame in progress and paused.
 * A run that starts a fresh device calls endAll(), so that games of earlier runs draw no more.
 */
package com.nordanix.android.stubs;

import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;
import java.lang.reflect.Proxy;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import javax.microedition.khronos.opengles.GL10;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(GLSurfaceView.class)
public class ShadowGLSurfaceView extends ShadowSurfaceView
{
	public static final GL10 GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
			new Class<?>[] { GL10.class }, (proxy, method, args) -> {
				if (method.getName().equals("glGetString")) {
					return ((Integer) args[0]) == GL10.GL_EXTENSIONS
							? System.getProperty("gl.extensions", "GL_OES_point_sprite") : "stand-in";
				}
				Class<?> type = method.getReturnType();
				return type == boolean.class ? Boolean.FALSE : type == int.class ? Integer.valueOf(0) : null;
			});

	private static final Set<ShadowGLSurfaceView> LIVE = ConcurrentHashMap.newKeySet();

	@RealObject private GLSurfaceView m_view;
	private GLSurfaceView.Renderer m_renderer;
	private Thread m_thread;
	private final Object m_pauseLock = new Object();
	private boolean m_paused; // guarded by m_pauseLock
	private boolean m_pauseSeen; // the GL thread has seen the pause and runs no frame; guarded by m_pauseLock
	private volatile boolean m_hasSurface;
	private volatile boolean m_exit;

	@Implementation
	protected void setRenderer(GLSurfaceView.Renderer renderer)
	{
		m_renderer = renderer;
		m_hasSurface = true;
		m_thread = new Thread(this::run, "GLThread-stand-in");
		m_thread.setDaemon(true);
		LIVE.add(this);
		m_thread.start();
	}

	/** Ends every GL thread still running and waits until their frames in progress are done. */
	public static void endAll()
	{
		for (ShadowGLSurfaceView shadow : LIVE) {
			shadow.m_exit = true;
		}
		for (ShadowGLSurfaceView shadow : LIVE) {
			try {
				shadow.m_thread.join(3000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			LIVE.remove(shadow);
		}
	}

	private void run()
	{
		boolean created = false, attached = false;
		int width = 0, height = 0;
		while (!m_exit) {
			// Like the platform's GL thread, it ends once the view has left its window.
			boolean nowAttached = m_view.isAttachedToWindow();
			m_exit |= attached && !nowAttached;
			attached |= nowAttached;
			boolean paused;
			synchronized (m_pauseLock) {
				paused = m_pauseSeen = m_paused;
				m_pauseLock.notifyAll();
			}
			if (paused || !m_hasSurface) {
				created &= m_hasSurface;
				sleep(16);
				continue;
			}
			if (!created) {
				m_renderer.onSurfaceCreated(GL, null);
				created = true;
				width = height = 0;
			}
			int w = m_view.getWidth(), h = m_view.getHeight();
			if (w > 0 && h > 0 && (w != width || h != height)) {
				width = w;
				height = h;
				m_renderer.onSurfaceChanged(GL, w, h);
			}
			if (width > 0) {
				m_renderer.onDrawFrame(GL);
			}
			sleep(16);
		}
		synchronized (m_pauseLock) {
			m_pauseLock.notifyAll();
		}
	}

	private static void sleep(long ms)
	{
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	@Implementation
	protected void onPause()
	{
		long end = System.currentTimeMillis() + 3000;
		synchronized (m_pauseLock) {
			m_paused = true;
			while (!m_pauseSeen && m_thread != null && m_thread.isAlive() && System.currentTimeMillis() < end) {
				try {
					m_pauseLock.wait(Math.max(1, end - System.currentTimeMillis()));
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return;
				}
			}
		}
	}

	@Implementation
	protected void onResume()
	{
		synchronized (m_pauseLock) {
			m_paused = false;
		}
	}

	@Implementation
	protected void surfaceCreated(SurfaceHolder holder)
	{
		m_hasSurface = true;
	}

	@Implementation
	protected void surfaceChanged(SurfaceHolder holder, int format, int w, int h)
	{
	}

	@Implementation
	protected void surfaceDestroyed(SurfaceHolder holder)
	{
		m_hasSurface = false;
	}

	@Implementation
	protected void queueEvent(Runnable r)
	{
		r.run();
	}
}
