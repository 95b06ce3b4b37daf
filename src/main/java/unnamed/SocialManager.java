/*
 * share only raises the engine's screenshotPending flag, and isBusy reports that flag. open starts
 * an ACTION_VIEW intent for a market URI, and getShareText builds the text sent with a share.
 */
package unnamed;

import android.content.Intent;
import android.net.Uri;

/**
 * Sharing and the store: a share asks the engine for a screenshot, which the next frame takes and
 * sends; open shows the store page.
 */
public class SocialManager {
    public static final String PUBLISHER = "Bririmex";

    public void init() {
        GameEngine.logInfo("Social", "ready");
    }

    public void share() {
        GameEngine.instance.screenshotPending = true;
    }

    public boolean isBusy() {
        return GameEngine.instance.screenshotPending;
    }

    /**
     * More games opens the publisher's page, anything else this app's page.
     */
    public void open(boolean moreGames, boolean banner) {
        GameActivity activity = GameEngine.instance.getActivity();
        // moreGames picks the publisher search and otherwise this package's details page; banner
        // is not read.
        String page = moreGames ? "market://search?q=pub:" + PUBLISHER
                : "market://details?id=" + activity.getPackageName();
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(page)));
        } catch (Exception e) {
            GameEngine.instance.showToast("No store app found");
        }
    }

    public static String getShareText() {
        GameActivity activity = GameEngine.instance.getActivity();
        // The share text is the app's label, a space and the store link for this package.
        return activity.getApplicationInfo().loadLabel(activity.getPackageManager())
                + " https://play.google.com/store/apps/details?id=" + activity.getPackageName();
    }
}
