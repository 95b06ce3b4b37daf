/*
 * Marks ads available for the whole process and logs it. Calling it again changes nothing.
 */
package unnamed;

/**
 * Sets up ads once; afterwards AdSupport reports them available.
 */
public class AdSetup {
    public static void init() {
        AdSupport.available = true;
        GameEngine.logInfo("Ads", "ads set up");
    }
}
