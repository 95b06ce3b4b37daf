package com.google.android.gms.common.images;

import android.content.Context;

/**
 * Stand-in for the play services image manager, which is not served here; the game only creates
 * it.
 */
public class ImageManager {
    public final Context context;

    public ImageManager(Context context) {
        this.context = context;
    }

    public static ImageManager create(Context context) {
        return new ImageManager(context.getApplicationContext());
    }
}
