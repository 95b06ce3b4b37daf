/*
 * Fixed English texts for an install prompt: a title, a message and the two button labels.
 */
package unnamed;

/**
 * Texts of the install dialog.
 */
public class InstallTexts {
    public static final String title = "Install";
    public static final String message = "Install the full game to go on playing.";
    public static final String install = "Install";
    public static final String cancel = "Cancel";
}
