/*
 * A static flag read through isActive. It starts false.
 */
package unnamed;

/**
 * While active, no interstitial is shown.
 */
public class AdSuppression {
    public static boolean active;

    public static boolean isActive() {
        return active;
    }
}
