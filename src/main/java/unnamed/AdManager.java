/*
 * Keeps banner and interstitial state for the game without reaching any ad network. setup places
 * and sizes the banner, setHidden shows or hides it on the UI thread, and load only marks it
 * loaded. An interstitial is a timed record: showInterstitial fills it and close ends it.
 */
package unnamed;

import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdRequest;

/**
 * The ad manager. No ad network is reachable here, so it is a plain stand-in: the banner is the
 * ad layout, 50 dp high, shown or hidden; its ad counts as loaded once load has run. The
 * interstitial is drawn by the engine, a black screen with a progress bar for its duration.
 */
public class AdManager {
    /**
     * showing stays true until close. startTime is engine milliseconds and duration is the length
     * in milliseconds.
     */
    public static class Interstitial {
        public boolean showing;
        public boolean pending;
        public long startTime;
        public float duration;

        public void close() {
            showing = false;
        }
    }

    public static boolean soundEnabled = true;

    public final Interstitial interstitial = new Interstitial();
    public String accountId;
    public String accountToken;
    public FrameLayout adLayout;
    public boolean hidden = true;
    public boolean loaded;

    public AdManager(String accountId, String accountToken) {
        this.accountId = accountId;
        this.accountToken = accountToken;
    }

    public static void setSoundEnabled(boolean enabled) {
        soundEnabled = enabled;
    }

    /**
     * Returns false while the engine has no purchase manager.
     */
    public static boolean hasPurchased() {
        PurchaseManager purchaseManager = GameEngine.instance.getPurchaseManager();
        return purchaseManager != null && purchaseManager.isUnlocked();
    }

    /**
     * The banner sits at the top in safe area mode 0, where the engine leaves room for it, and at
     * the bottom otherwise.
     */
    public void setup(FrameLayout adLayout, int safeAreaMode) {
        this.adLayout = adLayout;
        // The layout must already sit in a FrameLayout, so its params are FrameLayout params.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) adLayout.getLayoutParams();
        params.gravity = safeAreaMode == 0 ? Gravity.TOP : Gravity.BOTTOM;
        params.height = getHeight();
        adLayout.setLayoutParams(params);
    }

    public void refresh(FrameLayout adLayout, int safeAreaMode) {
        setup(adLayout, safeAreaMode);
    }

    public void load() {
        loaded = true;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public int getHeight() {
        // Converts 50 dp to pixels, rounded to the nearest pixel. At density 2.75 this gives 137.5
        // + 0.5, which truncates to 138.
        return (int) (50 * GameEngine.instance.getActivity().getResources().getDisplayMetrics().density + 0.5f);
    }

    public void setHidden(final boolean hidden) {
        // The flag changes at once on the calling thread. The view changes later on the UI thread,
        // the only thread allowed to touch views.
        this.hidden = hidden;
        GameEngine.instance.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // After shutdown the layout is null, so only the flag changes.
                if (adLayout != null) {
                    adLayout.setVisibility(hidden ? View.GONE : View.VISIBLE);
                }
            }
        });
    }

    public void showInterstitial(int delayMs) {
        interstitial.duration = delayMs;
        interstitial.startTime = GameEngine.instance.getElapsedMillisLong();
        // Both flags are set together. close clears only showing, so nothing here clears pending.
        interstitial.pending = true;
        interstitial.showing = true;
    }

    public AdRequest createAdRequest() {
        return new AdRequest();
    }

    public void resume() {
    }

    public void destroy() {
        loaded = false;
    }

    public void shutdown() {
        adLayout = null;
    }
}
