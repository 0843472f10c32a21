// Stand-in for the maker's de.quarovo.datastructures library: a pair.
package de.quarovo.datastructures.tuples;

public class Duplet<A, B> extends Tuple {

	private static final long serialVersionUID = 1L;

	private final A first;
	private final B second;

	public Duplet(A first, B second) {
		this.first = first;
		this.second = second;
	}

	public A getFirst() {
		return first;
	}

	public B getSecond() {
		return second;
	}

	@Override
	protected Object[] elements() {
		return new Object[] {first, second};
	}
}
