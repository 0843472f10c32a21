// Replacement for Simple-YAML (org.simpleyaml) on top of snakeyaml: the in-memory section behind ConfigurationSection.
package org.simpleyaml.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds one level of a YAML tree as an ordered map whose sections are nested MemorySections linked
 * to their parent; unlike Simple-YAML's sections, it keeps no default values, so each getter falls
 * back only to 0, false, null or the default it is given.
 */
public class MemorySection implements ConfigurationSection {

	protected final Map<String, Object> map = new LinkedHashMap<>();
	private final MemorySection parent;
	private final String name;

	protected MemorySection() {
		this(null, "");
	}

	protected MemorySection(MemorySection parent, String name) {
		this.parent = parent;
		this.name = name;
	}

	/**
	 * deep is ignored here, so only this level's keys come back, unlike Simple-YAML, which also
	 * lists nested paths when deep is true.
	 */
	@Override
	public Set<String> getKeys(boolean deep) {
		return new LinkedHashSet<>(map.keySet());
	}

	/**
	 * deep is ignored as well, so nested values stay inside their sections instead of being
	 * flattened to dotted paths.
	 */
	@Override
	public Map<String, Object> getValues(boolean deep) {
		return new LinkedHashMap<>(map);
	}

	@Override
	public boolean contains(String path) {
		return get(path) != null;
	}

	@Override
	public Object get(String path) {
		if (path == null)
			return null;
		if (path.isEmpty())
			return this;
		int dot = path.indexOf('.');
		if (dot < 0)
			return map.get(path);
		Object child = map.get(path.substring(0, dot));
		return child instanceof MemorySection ? ((MemorySection) child).get(path.substring(dot + 1)) : null;
	}

	@Override
	public String getString(String path) {
		Object val = get(path);
		return val == null || val instanceof ConfigurationSection ? null : val.toString();
	}

	@Override
	public int getInt(String path) {
		return getInt(path, 0);
	}

	@Override
	public int getInt(String path, int def) {
		Number n = toNumber(get(path));
		return n == null ? def : n.intValue();
	}

	@Override
	public long getLong(String path) {
		Number n = toNumber(get(path));
		return n == null ? 0L : n.longValue();
	}

	@Override
	public double getDouble(String path) {
		return getDouble(path, 0d);
	}

	@Override
	public double getDouble(String path, double def) {
		Number n = toNumber(get(path));
		return n == null ? def : n.doubleValue();
	}

	private static Number toNumber(Object val) {
		return val instanceof Number ? (Number) val : null;
	}

	@Override
	public boolean getBoolean(String path) {
		Object val = get(path);
		return val instanceof Boolean && (Boolean) val;
	}

	@Override
	public List<String> getStringList(String path) {
		List<String> result = new ArrayList<>();
		List<?> list = getList(path);
		if (list != null)
			for (Object o : list)
				if (o != null && !(o instanceof List))
					result.add(o.toString());
		return result;
	}

	private List<?> getList(String path) {
		Object val = get(path);
		return val instanceof List ? (List<?>) val : null;
	}

	@Override
	public ConfigurationSection getConfigurationSection(String path) {
		Object val = get(path);
		return val instanceof ConfigurationSection ? (ConfigurationSection) val : null;
	}

	@Override
	public void set(String path, Object value) {
		int dot = path.indexOf('.');
		if (dot >= 0) {
			String key = path.substring(0, dot);
			Object child = map.get(key);
			if (!(child instanceof MemorySection)) {
				if (value == null)
					return;
				child = createSection(key);
			}
			((MemorySection) child).set(path.substring(dot + 1), value);
			return;
		}
		if (value == null)
			map.remove(path);
		else if (value instanceof ConfigurationSection)
			fill(createSection(path), ((ConfigurationSection) value).getValues(false));
		else if (value instanceof Map)
			fill(createSection(path), (Map<?, ?>) value);
		else
			map.put(path, value);
	}

	// Puts each entry of the map into the section, keys as Strings; nested maps become sections.
	protected static void fill(ConfigurationSection section, Map<?, ?> values) {
		for (Map.Entry<?, ?> e : values.entrySet())
			if (e.getValue() != null)
				((MemorySection) section).putDirect(String.valueOf(e.getKey()), e.getValue());
	}

	// Sets a single key (which may contain '.') without splitting it into a path.
	private void putDirect(String key, Object value) {
		if (value instanceof ConfigurationSection || value instanceof Map) {
			MemorySection section = new MemorySection(this, key);
			map.put(key, section);
			fill(section, value instanceof Map ? (Map<?, ?>) value : ((ConfigurationSection) value).getValues(false));
		} else
			map.put(key, value);
	}

	@Override
	public void remove(String path) {
		set(path, null);
	}

	private ConfigurationSection createSection(String path) {
		int dot = path.indexOf('.');
		if (dot >= 0) {
			Object child = map.get(path.substring(0, dot));
			if (!(child instanceof MemorySection))
				child = createSection(path.substring(0, dot));
			return ((MemorySection) child).createSection(path.substring(dot + 1));
		}
		MemorySection section = new MemorySection(this, path);
		map.put(path, section);
		return section;
	}

	@Override
	public String getCurrentPath() {
		if (parent == null)
			return "";
		String p = parent.getCurrentPath();
		return p.isEmpty() ? name : p + "." + name;
	}

	// The tree as plain nested maps (for dumping).
	protected Map<String, Object> toPlainMap() {
		Map<String, Object> plain = new LinkedHashMap<>();
		map.forEach((k, v) -> plain.put(k, v instanceof MemorySection ? ((MemorySection) v).toPlainMap() : v));
		return plain;
	}
}
