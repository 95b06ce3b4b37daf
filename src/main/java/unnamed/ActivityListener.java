/*
 * Callbacks for an object that follows the activity's result, destroy, resume and stop events.
 */
package unnamed;

import android.content.Intent;

public interface ActivityListener {
    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onDestroy();

    void onResume();

    void onStop();
}
