// Stand-in for the maker's de.quarovo.misc library: reflection helpers.
package de.quarovo.misc;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public final class ReflectionUtils {

	private ReflectionUtils() {
	}

	// "SimpleName[field=value,...]" over the instance fields, the superclasses' too (every caller passes includeSuper).
	public static String toString(Object o, boolean includeSuper) {
		return ReflectionToStringBuilder.toString(o, ToStringStyle.SHORT_PREFIX_STYLE, true);
	}
}
