package androidx.core.content;

import android.content.Context;
import android.net.Uri;

import java.io.File;

/**
 * Stand-in for androidx.core's FileProvider, which is not served here as a jar: it makes the
 * content Uri of a file under the given authority, as folder/name.
 */
public class FileProvider {
    public static Uri getUriForFile(Context context, String authority, File file) {
        return new Uri.Builder().scheme("content").authority(authority)
                .appendPath(file.getParentFile().getName()).appendPath(file.getName()).build();
    }
}
