// Stand-in for the maker's de.quarovo.misc library: number helpers.
package de.quarovo.misc;

import java.math.BigDecimal;
import java.math.RoundingMode;

public final class MathsUtils {

	private MathsUtils() {
	}

	// The value rounded half up to the given number of decimal places.
	public static double round(double value, int places) {
		if (places < 0)
			throw new IllegalArgumentException("places < 0: " + places);
		if (Double.isNaN(value) || Double.isInfinite(value))
			return value;
		return BigDecimal.valueOf(value).setScale(places, RoundingMode.HALF_UP).doubleValue();
	}
}
