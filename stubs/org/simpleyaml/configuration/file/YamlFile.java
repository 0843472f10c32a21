// Replacement for Simple-YAML (org.simpleyaml) on top of snakeyaml: a YAML file loaded into and saved from a section tree.
package org.simpleyaml.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.simpleyaml.configuration.MemorySection;
import org.simpleyaml.exceptions.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;

public class YamlFile extends MemorySection {

	private final File file;

	public YamlFile(File file) {
		this.file = file;
	}

	public boolean exists() {
		return file.exists();
	}

	public String getFilePath() {
		return file.getAbsolutePath();
	}

	public File getConfigurationFile() {
		return file;
	}

	// Loads the file when it exists, else creates it empty (with its parent directories).
	public void createOrLoad() throws IOException {
		if (exists()) {
			load();
			return;
		}
		File dir = file.getAbsoluteFile().getParentFile();
		if (dir != null)
			Files.createDirectories(dir.toPath());
		file.createNewFile();
	}

	// Replaces the contents with the file's; an empty file gives an empty tree.
	public void load() throws IOException {
		String text = Files.readString(file.toPath(), StandardCharsets.UTF_8);
		Object root;
		try {
			root = new Yaml(new SafeConstructor(new LoaderOptions())).load(text);
		} catch (YAMLException e) {
			throw new InvalidConfigurationException("Invalid YAML in " + file + ": " + e.getMessage(), e);
		}
		if (root != null && !(root instanceof Map))
			throw new InvalidConfigurationException("Top level of " + file + " is not a map");
		map.clear();
		if (root != null)
			fill(this, (Map<?, ?>) root);
	}

	// Writes the tree in block style, creating the parent directories.
	public void save() throws IOException {
		DumperOptions options = new DumperOptions();
		options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
		options.setIndent(2);
		options.setAllowUnicode(true);
		options.setWidth(Integer.MAX_VALUE);
		Map<String, Object> plain = toPlainMap();
		String text = plain.isEmpty() ? "" : new Yaml(options).dump(plain);
		File dir = file.getAbsoluteFile().getParentFile();
		if (dir != null)
			Files.createDirectories(dir.toPath());
		Files.writeString(file.toPath(), text, StandardCharsets.UTF_8);
	}
}
