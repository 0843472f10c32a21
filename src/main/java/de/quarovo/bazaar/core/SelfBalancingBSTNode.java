package de.quarovo.bazaar.core;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One price level of a tree: the enquiries at this unit price, oldest (lowest id) first. The tree
 * changes under the write lock; readers without a lock see a consistent copy of the list.
 */
public class SelfBalancingBSTNode {

	private final double key;
	private final List<Enquiry> enquiries = new CopyOnWriteArrayList<>();
	volatile SelfBalancingBSTNode left;
	volatile SelfBalancingBSTNode right;
	/**
	 * A new node holds a single level and has no children, so its height starts at 1.
	 */
	volatile int height = 1;

	SelfBalancingBSTNode(double key) {
		this.key = key;
	}

	public double getKey() {
		return key;
	}

	/**
	 * @return the enquiries at this price, oldest first; the list cannot be changed
	 */
	public List<Enquiry> getEnquiries() {
		return Collections.unmodifiableList(enquiries);
	}

	/**
	 * Puts the enquiry after every older one.
	 */
	void add(Enquiry e) {
		int i = enquiries.size();
		// Walks back from the end, since a new enquiry usually has the highest id and stays last.
		// An equal id goes after the existing one.
		while (i > 0 && enquiries.get(i - 1).getId() > e.getId())
			i--;
		enquiries.add(i, e);
	}

	public Enquiry get(long id) {
		for (Enquiry e : enquiries)
			if (e.getId() == id)
				return e;
		return null;
	}

	/**
	 * @return the removed enquiry, or null when none has this id
	 */
	public Enquiry remove(long id) {
		final Enquiry e = get(id);
		if (e != null)
			enquiries.remove(e);
		return e;
	}

	public boolean contains(long id) {
		return get(id) != null;
	}

	public boolean isEmpty() {
		return enquiries.isEmpty();
	}

	public int count() {
		return enquiries.size();
	}

	/**
	 * @return the amount left of all enquiries at this price
	 */
	public int sum() {
		int sum = 0;
		for (Enquiry e : enquiries)
			sum += e.getLeft();
		return sum;
	}

	/**
	 * @return the enquiry with the lowest id, or null when the node is empty
	 */
	public Enquiry getOldest() {
		// Takes one snapshot, so the length check and the read agree even if another thread
		// removes the last enquiry in between.
		final Object[] es = enquiries.toArray();
		return es.length == 0 ? null : (Enquiry) es[0];
	}

	/**
	 * @return every enquiry of this price as its map, by id
	 */
	public HashMap<Long, HashMap<String, Number>> asMap() {
		final HashMap<Long, HashMap<String, Number>> map = new HashMap<>();
		for (Enquiry e : enquiries)
			map.put(e.getId(), e.asMap());
		return map;
	}
}
