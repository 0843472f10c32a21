package de.quarovo.bazaar.core;

import de.quarovo.bazaar.Bazaar;
import de.quarovo.bazaar.core.Enquiry.EnquiryType;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * The enquiries of one type for one item, as an AVL tree keyed by unit price. Each node holds the
 * enquiries at its price. Changes happen under the write lock of the EnquiryUtils; the lookups
 * below read each link once, so a reader without a lock never follows a null.
 */
public class SelfBalancingBST {

	private final EnquiryType type;
	/**
	 * The root is volatile, so a reader without the lock sees the new root after a rotation.
	 */
	private volatile SelfBalancingBSTNode root;
	/**
	 * Only the callers keep these counters, so they can differ from the tree; countEnquiries and
	 * sumEnquiries walk it instead.
	 */
	private final AtomicInteger count = new AtomicInteger();
	private final AtomicInteger sum = new AtomicInteger();

	public SelfBalancingBST(EnquiryType type) {
		this.type = type;
	}

	public SelfBalancingBSTNode getRoot() {
		return root;
	}

	/**
	 * Adds the enquiry to the node of this price, which is created when missing. The counters are
	 * left to the caller.
	 */
	public void insert(double price, Enquiry e) {
		// The root is replaced only after the whole path down is rebalanced.
		root = insert(root, price, e);
	}

	private SelfBalancingBSTNode insert(SelfBalancingBSTNode node, double price, Enquiry e) {
		if (node == null) {
			final SelfBalancingBSTNode created = new SelfBalancingBSTNode(price);
			created.add(e);
			return created;
		}
		// Keys go by Double.compare, so 0.0 and -0.0 make two different nodes.
		final int cmp = Double.compare(price, node.getKey());
		if (cmp < 0)
			node.left = insert(node.left, price, e);
		else if (cmp > 0)
			node.right = insert(node.right, price, e);
		else {
			node.add(e);
			// Adding to an existing node changes no height, so no rebalance is needed.
			return node;
		}
		return balance(node);
	}

	/**
	 * Removes the node of this price with all its enquiries.
	 */
	public void deleteKey(double price) {
		// A price that is not in the tree changes nothing but the heights on the path.
		root = delete(root, price);
	}

	private SelfBalancingBSTNode delete(SelfBalancingBSTNode node, double price) {
		if (node == null)
			return null;
		final int cmp = Double.compare(price, node.getKey());
		if (cmp < 0)
			node.left = delete(node.left, price);
		else if (cmp > 0)
			node.right = delete(node.right, price);
		else {
			if (node.left == null)
				return node.right;
			if (node.right == null)
				return node.left;
			// The smallest node of the right subtree takes this node's place.
			final SelfBalancingBSTNode successor = min(node.right);
			// deleteMin must run before successor.left is set. When the successor is node.right
			// itself, it would otherwise walk into node.left.
			successor.right = deleteMin(node.right);
			successor.left = node.left;
			node = successor;
		}
		return balance(node);
	}

	private SelfBalancingBSTNode deleteMin(SelfBalancingBSTNode node) {
		if (node.left == null)
			return node.right;
		node.left = deleteMin(node.left);
		return balance(node);
	}

	private static int height(SelfBalancingBSTNode node) {
		// An empty subtree has height 0 and a leaf has height 1.
		return node == null ? 0 : node.height;
	}

	private static void updateHeight(SelfBalancingBSTNode node) {
		node.height = 1 + Math.max(height(node.left), height(node.right));
	}

	private static SelfBalancingBSTNode rotateRight(SelfBalancingBSTNode node) {
		final SelfBalancingBSTNode pivot = node.left;
		node.left = pivot.right;
		pivot.right = node;
		// node is updated first, since the pivot's height depends on it.
		updateHeight(node);
		updateHeight(pivot);
		return pivot;
	}

	private static SelfBalancingBSTNode rotateLeft(SelfBalancingBSTNode node) {
		final SelfBalancingBSTNode pivot = node.right;
		node.right = pivot.left;
		pivot.left = node;
		updateHeight(node);
		updateHeight(pivot);
		return pivot;
	}

	private static SelfBalancingBSTNode balance(SelfBalancingBSTNode node) {
		updateHeight(node);
		// For example, a left height of 3 and a right height of 1 give 2, which calls for a right
		// rotation.
		final int balance = height(node.left) - height(node.right);
		if (balance > 1) {
			// A taller inner grandchild needs a double rotation. Equal heights, which can follow a
			// delete, take a single one.
			if (height(node.left.left) < height(node.left.right))
				node.left = rotateLeft(node.left);
			return rotateRight(node);
		}
		if (balance < -1) {
			if (height(node.right.right) < height(node.right.left))
				node.right = rotateRight(node.right);
			return rotateLeft(node);
		}
		return node;
	}

	/**
	 * @return the node of this price, else the node of the closest price on the way down, or null
	 *         when the subtree is empty
	 */
	public SelfBalancingBSTNode getOrClosest(double price, SelfBalancingBSTNode root) {
		SelfBalancingBSTNode closest = null;
		SelfBalancingBSTNode node = root;
		while (node != null) {
			final int cmp = Double.compare(price, node.getKey());
			if (cmp == 0)
				return node;
			// On a tie the node met first is kept, which is the one higher in the tree.
			if (closest == null || Math.abs(node.getKey() - price) < Math.abs(closest.getKey() - price))
				closest = node;
			node = cmp < 0 ? node.left : node.right;
		}
		return closest;
	}

	/**
	 * @return the nodes of this price and above, lowest price first
	 */
	public List<SelfBalancingBSTNode> getEqualOrMore(double price, SelfBalancingBSTNode root) {
		final List<SelfBalancingBSTNode> nodes = new ArrayList<>();
		collect(root, price, Double.POSITIVE_INFINITY, nodes);
		return nodes;
	}

	/**
	 * @return the nodes of this price and below, lowest price first
	 */
	public List<SelfBalancingBSTNode> getLessOrEqual(double price, SelfBalancingBSTNode root) {
		final List<SelfBalancingBSTNode> nodes = new ArrayList<>();
		collect(root, Double.NEGATIVE_INFINITY, price, nodes);
		return nodes;
	}

	private void collect(SelfBalancingBSTNode node, double from, double to, List<SelfBalancingBSTNode> nodes) {
		if (node == null)
			return;
		final double key = node.getKey();
		// The strict tests skip subtrees that cannot hold a key in the range. For example, with
		// from at 5, the left side of a node keyed 5 is never entered.
		if (key > from)
			collect(node.left, from, to, nodes);
		if (key >= from && key <= to)
			nodes.add(node);
		if (key < to)
			collect(node.right, from, to, nodes);
	}

	/**
	 * @return the node of the highest price, or null when the tree is empty
	 */
	public SelfBalancingBSTNode getMax() {
		SelfBalancingBSTNode node = root;
		if (node == null)
			return null;
		SelfBalancingBSTNode next;
		while ((next = node.right) != null)
			node = next;
		return node;
	}

	/**
	 * @return the node of the lowest price, or null when the tree is empty
	 */
	public SelfBalancingBSTNode getMin() {
		final SelfBalancingBSTNode node = root;
		return node == null ? null : min(node);
	}

	private static SelfBalancingBSTNode min(SelfBalancingBSTNode node) {
		SelfBalancingBSTNode next;
		while ((next = node.left) != null)
			node = next;
		return node;
	}

	public void incrementCount() {
		count.incrementAndGet();
	}

	public void decrementCount() {
		count.decrementAndGet();
	}

	public void addSum(int amount) {
		sum.addAndGet(amount);
	}

	public void removeSum(int amount) {
		sum.addAndGet(-amount);
	}

	/**
	 * @return the number of enquiries as the callers counted them, without walking the tree
	 */
	public int lazyCountEnquiries() {
		return count.get();
	}

	/**
	 * @return the amount left as the callers counted it, without walking the tree
	 */
	public int lazySumEnquiries() {
		return sum.get();
	}

	/**
	 * @return the number of enquiries in the tree
	 */
	public int countEnquiries() {
		int count = 0;
		// This walks the whole tree on each call; the lazy counters avoid that.
		for (SelfBalancingBSTNode node : getEqualOrMore(Double.NEGATIVE_INFINITY, root))
			count += node.count();
		return count;
	}

	/**
	 * @return the amount left of all enquiries in the tree
	 */
	public int sumEnquiries() {
		int sum = 0;
		for (SelfBalancingBSTNode node : getEqualOrMore(Double.NEGATIVE_INFINITY, root))
			sum += node.sum();
		return sum;
	}

	/**
	 * The k-th highest price level, k from 1. Despite the name this walks with a stack and leaves
	 * the tree as it is, since it runs under the read lock.
	 *
	 * @return the node, or null when there are fewer than k price levels
	 */
	public static SelfBalancingBSTNode KthLargestUsingMorrisTraversal(EnquiryUtils enquiryUtils,
			SelfBalancingBSTNode root, int k) {
		if (k <= 0)
			return null;
		final Deque<SelfBalancingBSTNode> stack = new ArrayDeque<>();
		SelfBalancingBSTNode node = root;
		int seen = 0;
		while (node != null || !stack.isEmpty()) {
			// Going right first makes the pops run from the highest price down. For example, with
			// prices 1, 2 and 3, k = 2 gives the node of 2.
			while (node != null) {
				stack.push(node);
				node = node.right;
			}
			node = stack.pop();
			if (++seen == k)
				return node;
			node = node.left;
		}
		return null;
	}

	/**
	 * The k-th lowest price, k from 1. It leaves the tree as it is, since it runs under the read
	 * lock.
	 *
	 * @return the price, or -1 when there are fewer than k price levels
	 */
	public static double kthSmallest(EnquiryUtils enquiryUtils, SelfBalancingBSTNode root, int k) {
		if (k <= 0)
			return -1;
		final Deque<SelfBalancingBSTNode> stack = new ArrayDeque<>();
		SelfBalancingBSTNode node = root;
		int seen = 0;
		while (node != null || !stack.isEmpty()) {
			// Going left first makes the pops run from the lowest price up. For example, with
			// prices 1, 2 and 3, k = 1 gives 1.
			while (node != null) {
				stack.push(node);
				node = node.left;
			}
			node = stack.pop();
			if (++seen == k)
				return node.getKey();
			node = node.right;
		}
		return -1;
	}

	/**
	 * Fills enquiries of this tree by an instant buy (a tree of sell offers, lowest prices first,
	 * while the offer costs at most the price) or an instant sell (a tree of buy orders, highest
	 * prices first, while the order pays at least the price). Within a price the oldest enquiry
	 * comes first.
	 *
	 * @return how many items were filled, at most the amount
	 */
	public int handleInstantTransaction(final int amount, final double price) {
		final EnquiryUtils enquiryUtils = JavaPlugin.getPlugin(Bazaar.class).getEnquiryUtils();
		// The whole loop holds the write lock, so no other change sees a fill half done.
		return enquiryUtils.getReadWriteLock().writeLock(() -> {
			int filled = 0;
			while (filled < amount) {
				// A buyer takes the cheapest offer and a seller takes the highest order.
				final SelfBalancingBSTNode node = type == EnquiryType.SELL_OFFER ? getMin() : getMax();
				if (node == null)
					break;
				// For example, an instant buy at 10 fills offers at 9 and 10, then stops at the
				// first offer at 11.
				if (type == EnquiryType.SELL_OFFER ? node.getKey() > price : node.getKey() < price)
					break;
				final Enquiry e = node.getOldest();
				// A node left without enquiries is dropped, and the loop looks at the new extreme.
				if (e == null) {
					deleteKey(node.getKey());
					continue;
				}
				// For example, with amount 64, 40 already filled and 30 left in the enquiry, 24
				// are filled here.
				final int filling = Math.min(amount - filled, e.getLeft());
				if (filling <= 0) {
					// An enquiry with nothing left does not belong in the tree. It is taken out, so
					// the loop cannot stay on it.
					enquiryUtils.checkEnquiry(e);
					if (node.remove(e.getId()) != null) {
						decrementCount();
						if (node.isEmpty())
							deleteKey(node.getKey());
					}
					continue;
				}
				enquiryUtils.reduce(e, filling);
				// The filled items become the owner's to claim. For example, a buy order at 12
				// filled 5 times at 10 gains 10 in remnants below.
				e.addClaimable(filling);
				// A buy order filled below its price keeps the difference as remnants, as in process.
				if (type == EnquiryType.BUY_ORDER && e.getPrice() > price)
					((BuyOrder) e).addRemnants((e.getPrice() - price) * filling);
				removeSum(filling);
				filled += filling;
				enquiryUtils.saveEnquiry(e);
				// A filled enquiry leaves its node here, so the loop moves on to the next one.
				enquiryUtils.checkEnquiry(e);
			}
			// filled is below the amount when the tree ran out or the prices stopped matching.
			return filled;
		});
	}
}
