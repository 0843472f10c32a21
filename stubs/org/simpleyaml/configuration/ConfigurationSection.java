// Replacement for Simple-YAML (org.simpleyaml) on top of snakeyaml: a section of a YAML tree, paths use '.'.
package org.simpleyaml.configuration;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface ConfigurationSection {

	// Keys in file order; deep is not supported (every caller passes false).
	Set<String> getKeys(boolean deep);

	// Key to value in file order; sections are ConfigurationSections. deep as in getKeys.
	Map<String, Object> getValues(boolean deep);

	boolean contains(String path);

	Object get(String path);

	String getString(String path);

	int getInt(String path);

	int getInt(String path, int def);

	long getLong(String path);

	double getDouble(String path);

	double getDouble(String path, double def);

	boolean getBoolean(String path);

	// A new mutable list of the list's elements as Strings; empty when absent.
	List<String> getStringList(String path);

	// The section at this path, or null when absent or not a section.
	ConfigurationSection getConfigurationSection(String path);

	// Sets the value; null removes it, a Map or a section becomes a section.
	void set(String path, Object value);

	void remove(String path);

	String getCurrentPath();
}
