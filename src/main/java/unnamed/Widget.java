/*
 * Keeps widgets in one shared manager and recomputes each dirty widget's enabled flag from the
 * engine's touch point. updateAll enables a dirty, ready widget only while isTouched holds and
 * disables a dirty widget that is not ready; widgets that are not dirty keep their flag.
 * clearDirtyAll and deactivateAll reset every widget, and the static setters return the value they
 * set.
 */
package unnamed;

public class Widget {
	
	public static final WidgetManager manager = new WidgetManager();

	public boolean enabled;
	public boolean ready;
	public IntRect bounds;
	public boolean dirty;
	public boolean clipToBounds;
	
	public static class WidgetManager {
		public TypedList<Widget> items = new TypedList<Widget>(Widget.class);
		
		public void clear() {
			items.clear();
		}
		
		public void updateAll() {
			// Loops read items.items only up to items.size, not the array length.
			for(int i = 0; i < items.size; ++i) {
				if(Widget.isDirty(items.items[i])) {
					if(items.items[i].isReady()) {
						Widget.setEnabled(items.items[i], items.items[i].isTouched());
					} else {
						Widget.setEnabled(items.items[i], false);
					}
				}
			}
		}
		
		public void deactivateAll() {
			for(int i = 0; i < items.size; ++i) {
				Widget.setEnabled(items.items[i], false);
			}
		}
		
		public void clearDirtyAll() {
			for(int i = 0; i < items.size; ++i) {
				Widget.setDirty(items.items[i], false);
			}
		}
	}
	
	public static boolean setEnabled(Widget item, boolean enabled) {
		item.enabled = enabled;
		return enabled;
	}
	
	public static boolean isDirty(Widget item) {
		return item.dirty;
	}
	
	public static boolean setDirty(Widget item, boolean dirty) {
		item.dirty = dirty;
		return dirty;
	}
	
	
	public boolean isReady() {
		return ready;
	}
	
	public boolean isTouched() {
		// Needs GameEngine.instance and bounds to be non-null.
		int x = GameEngine.instance.getTouchX();
        int y = GameEngine.instance.getTouchY();		
		// x > 0 rejects touches at x 0 or below; for example, a touch at (0, 5) never counts even
		// if the bounds contain it.
		boolean isTouched = bounds.contains(x, y) && x > 0;
		if (isTouched) {
			// the touch-down point must lie inside the bounds as well
			if (clipToBounds) {
				x = GameEngine.instance.getTouchDownX();
				y = GameEngine.instance.getTouchDownY();
				// With clipToBounds set, a touch that started outside the bounds and moved inside
				// is rejected.
				isTouched = bounds.contains(x, y);
			}
		}
		return isTouched;
	}
}
