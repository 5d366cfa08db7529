/*
 * Replacement doing the real work (written from the app's callers): told by WheelView each time
 * its current item changes.
 */
package kankan.wheel.widget;

public interface OnWheelChangedListener {

	void onChanged(WheelView wheel, int oldValue, int newValue);
}
