/*
 * Holds the item appendix settings read from a YAML file: the lore lines to append, an update
 * interval and an enabled flag.
 */
package de.quarovo.bazaar.packet;

import de.quarovo.bazaar.Bazaar;

import java.util.Collections;
import java.util.List;

import org.simpleyaml.configuration.file.YamlFile;

public class ItemAppendix {

	private final YamlFile file;
	private List<String> appendix;
	private int updateInterval;
	private boolean enabled;

	public ItemAppendix(YamlFile file) {
		this.file = file;
	}

	/**
	 * Until load runs, the getters return null, 0 and false. Calling it again rereads the keys
	 * from the YamlFile object and replaces all three values.
	 */
	public void load() {
		this.appendix = Collections.unmodifiableList(file.getStringList("appendix"));
		this.updateInterval = file.getInt("update-interval");
		this.enabled = file.getBoolean("enabled");
		if (enabled)
			Bazaar.getPlugin(Bazaar.class).getLogger().info("Item Appendix enabled with update interval: " + updateInterval);
		else
			Bazaar.getPlugin(Bazaar.class).getLogger().info("Item Appendix disabled ");
	}

	public List<String> getAppendix() {
		return appendix;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public int getUpdateInterval() {
		return updateInterval;
	}
}
