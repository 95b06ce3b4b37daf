/*
 * Process-wide flag for whether ads are available; AdSetup.init sets it.
 */
package unnamed;

public class AdSupport {
    public static boolean available;

    public static boolean isAvailable() {
        return available;
    }
}
