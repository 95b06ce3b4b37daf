/*
 * Something that is paused and resumed along with the game.
 */
package unnamed;

public interface LifecycleItem {
    void onPause();

    void onResume();
}
