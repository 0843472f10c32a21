// Stand-in for the maker's de.quarovo.datastructures library: immutable tuples.
package de.quarovo.datastructures.tuples;

import java.io.Serializable;
import java.util.Arrays;

public abstract class Tuple implements Serializable {

	private static final long serialVersionUID = 1L;

	public static <A, B> Duplet<A, B> of(A first, B second) {
		return new Duplet<>(first, second);
	}

	public static <A, B, C> Triplet<A, B, C> of(A first, B second, C third) {
		return new Triplet<>(first, second, third);
	}

	protected abstract Object[] elements();

	@Override
	public String toString() {
		String s = Arrays.deepToString(elements());
		return "(" + s.substring(1, s.length() - 1) + ")";
	}
}
