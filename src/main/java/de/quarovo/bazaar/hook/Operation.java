package de.quarovo.bazaar.hook;

import java.util.Objects;
import java.util.Set;

/**
 * A change of a unit price by a percentage, as the unit price hooks hand it out. Operations are
 * stored and sent as their toString() form, which fromString reads back.
 */
public final class Operation {

	private static final char SEPARATOR = ':';

	private final OperationType type;
	private final double value;

	/**
	 * @param value the percentage, e.g. 10 for ten percent
	 */
	public Operation(OperationType type, double value) {
		this.type = Objects.requireNonNull(type, "type");
		this.value = value;
	}

	/**
	 * Applies one operation to a price. A subtraction of 100 percent or more gives 0.
	 */
	public double apply(double price) {
		switch (type) {
		case PROPORTIONAL_ADDITION:
			return price * (1 + value / 100d);
		case PROPORTIONAL_SUBTRACTION:
			return price * Math.max(0d, 1 - value / 100d);
		}
		throw new IllegalStateException();
	}

	/**
	 * Applies every operation to the price. The factors multiply, so the order of the set does not
	 * matter: 10.0 with +10% and -50% gives 5.5. A null or empty set leaves the price as it is.
	 */
	public static double compute(double price, Set<Operation> ops) {
		if (ops == null)
			return price;
		double result = price;
		for (Operation op : ops)
			result = op.apply(result);
		return result;
	}

	/**
	 * Reads what toString wrote, e.g. "PROPORTIONAL_ADDITION:12.5".
	 */
	public static Operation fromString(String str) {
		final int i = str == null ? -1 : str.lastIndexOf(SEPARATOR);
		if (i <= 0)
			throw new IllegalArgumentException("not an operation: " + str);
		try {
			return new Operation(OperationType.valueOf(str.substring(0, i)), Double.parseDouble(str.substring(i + 1)));
		} catch (IllegalArgumentException e) {
			throw new IllegalArgumentException("not an operation: " + str, e);
		}
	}

	@Override
	public String toString() {
		return type.name() + SEPARATOR + value;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof Operation))
			return false;
		final Operation other = (Operation) obj;
		return type == other.type && Double.compare(value, other.value) == 0;
	}

	@Override
	public int hashCode() {
		return Objects.hash(type, value);
	}
}
