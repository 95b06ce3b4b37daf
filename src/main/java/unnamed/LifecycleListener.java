/*
 * Callbacks for activity results, resume and stop; unlike ActivityListener, it has no destroy
 * callback.
 */
package unnamed;

import android.content.Intent;

public interface LifecycleListener {
    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onResume();

    void onStop();
}
