/*
 * Passes GLSurfaceView renderer callbacks to the game engine, holding back the engine's surface
 * setup until requestStart has been called. onSurfaceChanged always records the size. The first
 * frame drawn after start, with the engine present and not paused, replays onSurfaceCreated and
 * onSurfaceChanged to the engine with the stored size. Frames then run until requestStop, after
 * which each frame only clears the screen.
 */
package unnamed;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.Log;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class SceneRenderer implements GLSurfaceView.Renderer {
	public boolean initialized = false;
	public boolean started = false;
	public boolean stopRequested = false;
	public boolean paused = false;
	/**
	 * Used by the delayed setup if the surface has not reported a size yet.
	 */
	public int surfaceWidth = 800;
	public int surfaceHeight = 600;
	public SceneRenderer() {
		Log.v("ASRenderer", "init");
	}
	public void requestStop() {
		stopRequested = true;
	}
	public void requestStart() {
		started = true;
	}
	public void setPaused(boolean paused) {
		this.paused = paused;
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		if(GameEngine.instance == null || paused) {
			GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
			return;
		}
		if(!initialized && started) {
			initialized = true;
			// No EGLConfig is available at this point, so the engine receives null.
			GameEngine.instance.onSurfaceCreated(gl, null);
			GameEngine.instance.onSurfaceChanged(gl, surfaceWidth, surfaceHeight);
		}
		if(!stopRequested) {
			GameEngine.instance.tryRunFrame();
		} else {
			GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
		}
    }
	
	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		surfaceWidth = width;
		surfaceHeight = height;
		// Before setup has run, the size is only stored, and onDrawFrame forwards it later.
		if(GameEngine.instance != null && initialized) {
			GameEngine.instance.onSurfaceChanged(gl, width, height);
		}
    }
	
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {		
		GLES20.glClearColor(1.0f, 1.0f, 1.0f, 1.0f);
		if(GameEngine.instance != null && initialized) {
			GameEngine.instance.onSurfaceCreated(gl, config);
		}
    }
}
