// Stand-in for the maker's de.quarovo.datastructures library: a triple.
package de.quarovo.datastructures.tuples;

public class Triplet<A, B, C> extends Tuple {

	private static final long serialVersionUID = 1L;

	private final A first;
	private final B second;
	private final C third;

	public Triplet(A first, B second, C third) {
		this.first = first;
		this.second = second;
		this.third = third;
	}

	public A getFirst() {
		return first;
	}

	public B getSecond() {
		return second;
	}

	public C getThird() {
		return third;
	}

	@Override
	protected Object[] elements() {
		return new Object[] {first, second, third};
	}
}
