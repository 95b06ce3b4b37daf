/*
 * Shows an About dialog on the UI thread with the app's label and its version name. Also reads a
 * build time from the modification time of the installed package file, with dates formatted in the
 * US locale.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.pm.PackageInfo;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The About dialog and the package's build time.
 */
public class Helpers {
    public static final BuildInfo buildInfo = new BuildInfo();

    public static class BuildInfo {
        /**
         * The time the installed package file was written, 0 when it is unknown.
         */
        public long getBuildTime(GameActivity activity) {
            return new File(activity.getApplicationInfo().sourceDir).lastModified();
        }

        public String format(String pattern, long time) {
            // Locale.US keeps digits and month names fixed whatever the device language.
            return new SimpleDateFormat(pattern, Locale.US).format(new Date(time));
        }
    }

    /**
     * Shows the About dialog with the app's name and version.
     */
    public static void showAbout() {
        final GameActivity activity = GameEngine.instance.getActivity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The version stays empty when the lookup fails, so the dialog still shows,
                // reading just "Version".
                String version = "";
                try {
                    PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                    version = info.versionName;
                } catch (Exception e) {
                    // A failed lookup is reported to the engine, and the dialog is still shown.
                    GameEngine.reportException(e);
                }
                // The dialog is built inside the runnable, on the UI thread, where dialogs have to
                // be created.
                new AlertDialog.Builder(activity)
                        .setTitle(activity.getApplicationInfo().loadLabel(activity.getPackageManager()))
                        .setMessage("Version " + version)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            }
        });
    }
}
