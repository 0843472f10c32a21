package de.quarovo.bazaar.hook;

/**
 * How an operation changes a unit price: up or down by a percentage of it.
 */
public enum OperationType {
	PROPORTIONAL_ADDITION, PROPORTIONAL_SUBTRACTION;
}
