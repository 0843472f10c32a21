package de.quarovo.bazaar.core;

import de.quarovo.bazaar.hook.Operation;

import java.util.HashMap;
import java.util.HashSet;
import java.util.UUID;

import org.simpleyaml.configuration.file.YamlFile;

/**
 * An order to buy items at a unit price. What is claimable are the bought items. When it is filled
 * by an offer below its price, the difference is kept as remnants for the owner.
 */
public class BuyOrder extends Enquiry {

	private double remnants;
	/**
	 * Remnants added since the last write. The stored remnants are set to zero from outside when
	 * they are collected, so a write adds only what is new to the stored value.
	 */
	private double unsavedRemnants;

	public BuyOrder(int amount, double price, UUID owner, int category, int subCategory, int subSubCategory,
			HashSet<Operation> ops) {
		super(amount, price, owner, category, subCategory, subSubCategory, ops);
	}

	/**
	 * Every remnant read from the file is already saved, so unsavedRemnants starts at 0.
	 */
	public BuyOrder(int amount, double price, UUID owner, int category, int subCategory, int subSubCategory,
			int left, long id, int claimable, double remnants, HashSet<Operation> ops) {
		super(amount, price, owner, category, subCategory, subSubCategory, left, id, claimable, ops);
		this.remnants = remnants;
	}

	@Override
	public EnquiryType getType() {
		return EnquiryType.BUY_ORDER;
	}

	public void addRemnants(double remnants) {
		this.remnants += remnants;
		this.unsavedRemnants += remnants;
	}

	@Override
	public void writeToFile(EnquiryFile file) {
		super.writeToFile(file);
		// super removed the entry of a finished order, so no remnants key is written back for it.
		if (left == 0 && claimable == 0)
			return;
		final YamlFile yaml = file.getFile();
		final String path = id + ".remnants";
		// The stored value may have been set to 0 by a collect. For example, with a stored 0,
		// remnants 6 in memory and 1.5 unsaved, 1.5 is written and kept.
		remnants = yaml.getDouble(path, 0d) + unsavedRemnants;
		unsavedRemnants = 0;
		yaml.set(path, remnants);
	}

	@Override
	public HashMap<String, Number> asMap() {
		final HashMap<String, Number> map = super.asMap();
		map.put("remnants", remnants);
		return map;
	}

	@Override
	protected String fieldsToString() {
		return super.fieldsToString() + ", remnants=" + remnants;
	}
}
