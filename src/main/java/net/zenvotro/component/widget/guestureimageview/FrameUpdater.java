package net.zenvotro.component.widget.guestureimageview;

/**
 * Callback for AnimationThread. Returning false stops frames until resumeAnimation or setCallback
 * runs again.
 */
public interface FrameUpdater
{

	/**
	 * This method will be called for every animation frame. It is
	 * the responsibility of the user to call {@link AnimationThread#pause} if this
	 * callback is no longer needed.
	 * 
	 * @param rt
	 *            the view being animated
	 * @param delta
	 *            change in time values.
	 * @return whether the animation should go on
	 */
	boolean update(GestureImageView rt, long delta);
}
