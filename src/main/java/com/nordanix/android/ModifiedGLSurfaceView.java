package com.nordanix.android;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;

/**
 * A GLSurfaceView that also tells its renderer when the surface goes away, so native code can
 * restore its textures (or the app can be destroyed) before the next surface comes.
 */
public class ModifiedGLSurfaceView extends GLSurfaceView
{
	public interface Renderer extends GLSurfaceView.Renderer
	{
		void onSurfaceLost();
	}
	
	private Renderer m_renderer = null;
	
	public ModifiedGLSurfaceView(Context context)
	{
		super(context);
	}
	
	public void setRenderer(Renderer renderer)
	{
		m_renderer = renderer;
		super.setRenderer(renderer);
	}
	
	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		if(m_renderer != null)
		{
			m_renderer.onSurfaceLost();
		}
		super.surfaceDestroyed(holder);
	}
}
