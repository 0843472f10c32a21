// Stand-in for the maker's de.quarovo.misc library: reflection helpers.
package de.quarovo.misc;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class ReflectionUtils {

	private ReflectionUtils() {
	}

	/** "SimpleName{field=value, ...}" over the instance fields, the superclasses' too when includeSuper. */
	public static String toString(Object o, boolean includeSuper) {
		if (o == null)
			return "null";
		List<String> parts = new ArrayList<>();
		for (Class<?> c = o.getClass(); c != null && c != Object.class; c = includeSuper ? c.getSuperclass() : null) {
			for (Field f : c.getDeclaredFields()) {
				if (Modifier.isStatic(f.getModifiers()) || f.isSynthetic())
					continue;
				Object value;
				try {
					f.setAccessible(true);
					value = f.get(o);
				} catch (ReflectiveOperationException | RuntimeException e) {
					value = "?";
				}
				parts.add(f.getName() + "=" + (value instanceof Object[] ? Arrays.deepToString((Object[]) value)
						: value != null && value.getClass().isArray() ? primitiveArray(value) : String.valueOf(value)));
			}
		}
		return o.getClass().getSimpleName() + "{" + String.join(", ", parts) + "}";
	}

	private static String primitiveArray(Object array) {
		return Arrays.deepToString(new Object[] {array}).replaceAll("^\\[|\\]$", "");
	}
}
