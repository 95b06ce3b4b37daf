/*
 * Decodes an asset into a Bitmap, records its size and queues itself on the engine's
 * pendingTextures. upload then runs on the GL thread, makes a linear-filtered, edge-clamped GL
 * texture, drops the bitmap and sets loaded. A null bitmap is never queued, so such a texture
 * keeps loaded false.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.io.InputStream;

/**
 * A texture of its own, outside the atlas layers. The bitmap is queued on the engine's
 * pendingTextures and uploaded on the GL thread at the start of the next frame.
 */
public class Texture {
    public int width;
    public int height;
    public boolean loaded;
    public int[] ids = new int[1];
    public Bitmap bitmap;

    public Texture() {
    }

    public Texture(Bitmap bitmap) {
        this.bitmap = bitmap;
        if (bitmap != null) {
            // Width and height are taken from the bitmap now, because upload clears bitmap.
            width = bitmap.getWidth();
            height = bitmap.getHeight();
            GameEngine.instance.pendingTextures.add(this);
        }
    }

    /**
     * A missing asset leaves the texture unavailable.
     */
    public Texture(String assetName) {
        this(decode(GameEngine.resolveAssetName(assetName)));
    }

    public static Bitmap decode(String assetName) {
        // A missing asset returns null without a report; only errors while reading or decoding are
        // passed to reportException.
        if (!GameEngine.assetExists(assetName)) {
            return null;
        }
        try (InputStream stream = GameEngine.instance.getActivity().getAssets().open(assetName)) {
            return BitmapFactory.decodeStream(stream);
        } catch (Exception e) {
            GameEngine.reportException(e);
            return null;
        }
    }

    public boolean isAvailable() {
        return loaded;
    }

    public void upload() {
        // Also reached by a second call after a successful upload, because bitmap is cleared then.
        if (bitmap == null) {
            return;
        }
        GLES20.glGenTextures(1, ids, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, ids[0]);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        // Dropping the bitmap frees the pixels for collection; ids[0] keeps the GL name to bind.
        bitmap = null;
        loaded = true;
    }
}
