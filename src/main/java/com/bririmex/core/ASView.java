/*
 * Shows the game's OpenGL ES 2 surface and turns Android touch events into engine input. Each
 * touch goes to the shared GameEngine instance with its pixel position, a kind code and the
 * pointer id. Pausing and resuming move the renderer flag and the view's GL thread together. The
 * renderer is marked paused before the GL thread stops, and it is unpaused only after the thread
 * restarts.
 */
package com.bririmex.core;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;
import android.view.View;

import unnamed.GameEngine;
import unnamed.SceneRenderer;

/**
 * The game's GL ES 2 view. Touches go to the engine's input queue as 0 press, 2 move and 1
 * release, with the pointer id.
 */
public class ASView extends GLSurfaceView {
    public SceneRenderer renderer;

    public ASView(Context context, SceneRenderer renderer) {
        super(context);
        this.renderer = renderer;
        // The ES version has to be set before setRenderer, which starts the GL thread.
        setEGLContextClientVersion(2);
        setRenderer(renderer);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The action index matters only for down and up events. A move event carries every
        // pointer, so each pointer is queued instead.
        int index = event.getActionIndex();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                queue(event, index, 0);
                break;
            case MotionEvent.ACTION_MOVE:
                for (int i = 0; i < event.getPointerCount(); i++) {
                    queue(event, i, 2);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL:
                queue(event, index, 1);
                break;
        }
        // The event is always consumed, so the view keeps getting the rest of the gesture.
        return true;
    }

    public void queue(MotionEvent event, int index, int kind) {
        // Coordinates are cut down to whole view pixels.
        GameEngine.instance.queueInput((int) event.getX(index), (int) event.getY(index), kind, event.getPointerId(index));
    }

    public void resumeRendering() {
        onResume();
        renderer.setPaused(false);
    }

    public void pauseRendering() {
        renderer.setPaused(true);
        onPause();
    }

    public void setPaused(boolean paused) {
        renderer.setPaused(paused);
    }

    public void applyFullscreen() {
        // Sticky immersive mode hides the bars and lays the view out under them. The bars hide
        // again after a swipe brings them back.
        setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
    }
}
