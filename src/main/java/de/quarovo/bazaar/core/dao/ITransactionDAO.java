/*
 * Declares the operations that write to the market: placing buy orders and sell offers, filling
 * instantly against existing enquiries, and cancelling or collecting a player's own enquiry.
 * Creation answers with a boolean and the instant jobs with the code array; cancel and collect
 * return a set of strings beside that array.
 */
package de.quarovo.bazaar.core.dao;

import de.quarovo.bazaar.core.Enquiry.EnquiryType;
import de.quarovo.bazaar.hook.Operation;
import de.quarovo.datastructures.tuples.Duplet;

import java.util.HashSet;
import java.util.UUID;

/**
 * The jobs that change the market. The Integer arrays hold a result code first and, on success
 * (code 0), the amount second.
 */
public interface ITransactionDAO {

	boolean createBuyOrder(UUID owner, int amount, double price, int cat, int sub, int subsub);

	/**
	 * The overloads differ only by ops, the set of Operation hooks that the enquiry constructors
	 * also take.
	 */
	boolean createBuyOrder(UUID owner, int amount, double price, int cat, int sub, int subsub, HashSet<Operation> ops);

	boolean canCreateEnquiry(UUID id);

	boolean createSellOffer(UUID owner, int amount, double price, int cat, int sub, int subsub);

	boolean createSellOffer(UUID owner, int amount, double price, int cat, int sub, int subsub,
			HashSet<Operation> ops);

	Integer[] sellInstantly(UUID id, int amount, double price, int cat, int sub, int subsub);

	Integer[] buyInstantly(UUID id, int amount, double price, int cat, int sub, int subsub);

	Duplet<Integer[], HashSet<String>> cancelEnquiry(UUID player, long id, EnquiryType type, double price, int cat,
			int sub, int subsub);

	Duplet<Integer[], HashSet<String>> collectEnquiry(UUID who, long id, EnquiryType type, int free);

	double collectRemnants(UUID player, long id);
}
