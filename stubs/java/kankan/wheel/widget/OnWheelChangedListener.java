/*
 * Replacement doing the real work: told by WheelView each time
 * its current item changes.
 */
package kankan.wheel.widget;

public interface OnWheelChangedListener {

	void onChanged(WheelView wheel, int oldValue, int newValue);
}
