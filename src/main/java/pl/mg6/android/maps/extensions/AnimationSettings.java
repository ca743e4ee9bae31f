package pl.mg6.android.maps.extensions;

import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

/**
 * Basic animation settings like duration and interpolator.
 */
public class AnimationSettings {

	/**
	 * One shared LinearInterpolator instance serves as the default, so two default settings
	 * compare equal through it.
	 */
	public static final Interpolator DEFAULT_INTERPOLATOR = new LinearInterpolator();

	public static final long DEFAULT_DURATION = 500;

	private long duration = DEFAULT_DURATION;

	private Interpolator interpolator = DEFAULT_INTERPOLATOR;

	/**
	 * Sets the duration for the desired animation.
	 * 
	 * @param duration
	 *            the duration for the animation in milliseconds
	 * @throws IllegalArgumentException
	 *             if duration is non-positive
	 */
	public AnimationSettings duration(long duration) {
		// Zero is rejected too, so every stored duration is at least one millisecond.
		if (duration <= 0) {
			throw new IllegalArgumentException();
		}
		this.duration = duration;
		// Returning this allows chaining, for example new
		// AnimationSettings().duration(300).interpolator(i).
		return this;
	}

	/**
	 * Returns the duration of the animation.
	 * 
	 * @return the duration of the animation
	 */
	public long getDuration() {
		return duration;
	}

	/**
	 * Returns the interpolator set for the animation.
	 * 
	 * @return the interpolator of the animation
	 */
	public Interpolator getInterpolator() {
		return interpolator;
	}

	/**
	 * Sets an interpolator for the desired animation.
	 * 
	 * @param interpolator
	 *            the interpolator used for the animation
	 * @throws NullPointerException
	 *             if interpolator is null
	 */
	public AnimationSettings interpolator(Interpolator interpolator) {
		// Rejecting null keeps equals from failing when it calls interpolator.equals on the stored
		// value.
		if (interpolator == null) {
			throw new NullPointerException();
		}
		this.interpolator = interpolator;
		return this;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof AnimationSettings)) {
			return false;
		}
		AnimationSettings other = (AnimationSettings) o;
		// Durations compare by value. Interpolators compare with their own equals, which for most
		// classes means the same instance.
		return duration == other.duration && interpolator.equals(other.interpolator);
	}

	@Override
	public int hashCode() {
		// Built from the same fields as equals, so equal settings hash alike.
		return 31 * (int) (duration ^ (duration >>> 32)) + interpolator.hashCode();
	}

}
