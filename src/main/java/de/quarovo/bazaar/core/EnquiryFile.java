package de.quarovo.bazaar.core;

import org.simpleyaml.configuration.file.YamlFile;

/**
 * A player's enquiry file of one type, held in the cache with the time it was last used.
 */
public class EnquiryFile {

	private final YamlFile file;
	/**
	 * The field is volatile, so a thread checking the age sees a use made on another thread.
	 */
	private volatile long lastAccess;

	public EnquiryFile(YamlFile file) {
		this.file = file;
		this.lastAccess = System.currentTimeMillis();
	}

	public YamlFile getFile() {
		return file;
	}

	public long getLastAccess() {
		return lastAccess;
	}

	/**
	 * It returns this, so a lookup can mark the file and return it in one step.
	 */
	public EnquiryFile updateLastAccess() {
		lastAccess = System.currentTimeMillis();
		return this;
	}
}
