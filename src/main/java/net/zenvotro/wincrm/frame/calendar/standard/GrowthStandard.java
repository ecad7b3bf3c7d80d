/*
 * Holds one month's height and weight ranges, each with a high and a low bound, plus a second Alt
 * set of the same four bounds. The constructor picks them once from a hard-coded table covering
 * months 0 through 12, and the getters only read them back. Nothing changes after construction.
 * For a month outside 0–12 no case matches, so every bound stays at 0.0f; a zero bound therefore
 * marks a month the table does not cover.
 */
package net.zenvotro.wincrm.frame.calendar.standard;

public class GrowthStandard {
	private float heightHigh;
	private float heightLow;
	private float weightHigh;
	private float weightLow;

	/**
	 * Second set of bounds, filled by the same cases as the primary set; in every table row each
	 * Alt value is lower than its primary counterpart.
	 */
	private float heightHighAlt;
	private float heightLowAlt;
	private float weightHighAlt;
	private float weightLowAlt;

	/**
	 * Stored exactly as passed, even when it is outside 0–12 and no table row matched it.
	 */
	private int month;
	
	public GrowthStandard(int aMonth) {
		this.month = aMonth;
		
		// Each case sets all eight bounds, and every bound rises from one month to the next. For
		// example, month 1 gives a weight of 3.99–5.07 and a height of 52.7–56.9 in the primary
		// set.
		switch (aMonth) {
		case 0:
			weightHigh = 3.73f;
			weightLow = 2.93f;

			weightHighAlt = 3.63f;
			weightLowAlt = 2.82f;

			heightHigh = 52.2f;
			heightLow = 48.6f;

			heightHighAlt = 51.4f;
			heightLowAlt = 48.0f;
			break;

		case 1:
			weightHigh = 5.07f;
			weightLow = 3.99f;

			weightHighAlt = 4.74f;
			weightLowAlt = 3.74f;

			heightHigh = 56.9f;
			heightLow = 52.7f;

			heightHighAlt = 55.7f;
			heightLowAlt = 51.7f;
			break;
			
		case 2:
			weightHigh = 6.38f;
			weightLow = 5.05f;

			weightHighAlt = 5.86f;
			weightLowAlt = 4.65f;

			heightHigh = 61.0f;
			heightLow = 56.5f;

			heightHighAlt = 59.6f;
			heightLowAlt = 55.3f;
			break;
			
		case 3:
			weightHigh = 7.51f;
			weightLow = 5.97f;

			weightHighAlt = 6.87f;
			weightLowAlt = 5.47f;

			heightHigh = 64.3f;
			heightLow = 59.7f;

			heightHighAlt = 62.8f;
			heightLowAlt = 58.4f;
			break;
			
		case 4:
			weightHigh = 8.34f;
			weightLow = 6.64f;

			weightHighAlt = 7.65f;
			weightLowAlt = 6.11f;

			heightHigh = 66.9f;
			heightLow = 62.3f;

			heightHighAlt = 65.4f;
			heightLowAlt = 61.0f;
			break;
			
		case 5:
			weightHigh = 8.95f;
			weightLow = 7.14f;

			weightHighAlt = 8.23f;
			weightLowAlt = 6.59f;

			heightHigh = 69.1f;
			heightLow = 64.4f;

			heightHighAlt = 67.4f;
			heightLowAlt = 62.9f;
			break;
			
		case 6:
			weightHigh = 9.41f;
			weightLow = 7.51f;

			weightHighAlt = 8.68f;
			weightLowAlt = 6.96f;

			heightHigh = 70.8f;
			heightLow = 66.0f;

			heightHighAlt = 69.1f;
			heightLowAlt = 64.5f;
			break;
			
		case 7:
			weightHigh = 9.79f;
			weightLow = 7.83f;

			weightHighAlt = 9.06f;
			weightLowAlt = 7.28f;

			heightHigh = 72.3f;
			heightLow = 67.4f;

			heightHighAlt = 70.6f;
			heightLowAlt = 65.9f;
			break;
			
		case 8:
			weightHigh = 10.11f;
			weightLow = 8.09f;

			weightHighAlt = 9.39f;
			weightLowAlt = 7.55f;

			heightHigh = 73.7f;
			heightLow = 68.7f;

			heightHighAlt = 72.1f;
			heightLowAlt = 67.2f;
			break;
			
		case 9:
			weightHigh = 10.42f;
			weightLow = 8.35f;

			weightHighAlt = 9.70f;
			weightLowAlt = 7.81f;

			heightHigh = 75.2f;
			heightLow = 70.1f;

			heightHighAlt = 73.6f;
			heightLowAlt = 68.5f;
			break;
			
		case 10:
			weightHigh = 10.71f;
			weightLow = 8.58f;

			weightHighAlt = 9.98f;
			weightLowAlt = 8.03f;

			heightHigh = 76.6f;
			heightLow = 71.4f;

			heightHighAlt = 75.0f;
			heightLowAlt = 69.8f;
			break;
			
		case 11:
			weightHigh = 10.98f;
			weightLow = 8.80f;

			weightHighAlt = 10.24f;
			weightLowAlt = 8.25f;

			heightHigh = 78.0f;
			heightLow = 72.7f;

			heightHighAlt = 76.4f;
			heightLowAlt = 71.1f;
			break;
			
		case 12:
			weightHigh = 11.23f;
			weightLow = 9.00f;

			weightHighAlt = 10.48f;
			weightLowAlt = 8.45f;

			heightHigh = 79.3f;
			heightLow = 73.8f;

			heightHighAlt = 77.7f;
			heightLowAlt = 72.3f;
			break;
			
		// A negative month or one above 12 leaves all bounds at their default 0.0f.
		default:
			break;
		}
	}
	
	/**
	 * Returns the value chosen by the constructor, or 0.0f for a month the table does not cover.
	 */
	public float getHeightHigh() {
		return heightHigh;
	}

	public float getHeightLow() {
		return heightLow;
	}

	public float getWeightHigh() {
		return weightHigh;
	}

	public float getWeightLow() {
		return weightLow;
	}

	public float getHeightHighAlt() {
		return heightHighAlt;
	}

	public float getHeightLowAlt() {
		return heightLowAlt;
	}

	public float getWeightHighAlt() {
		return weightHighAlt;
	}

	public float getWeightLowAlt() {
		return weightLowAlt;
	}

	public int getMonth() {
		return month;
	}
}
