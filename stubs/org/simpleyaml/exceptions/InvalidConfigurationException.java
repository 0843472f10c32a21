// Replacement for Simple-YAML (org.simpleyaml) on top of snakeyaml: thrown when a file is not valid YAML.
package org.simpleyaml.exceptions;

import java.io.IOException;

public class InvalidConfigurationException extends IOException {

	private static final long serialVersionUID = 1L;

	public InvalidConfigurationException(String message) {
		super(message);
	}

	public InvalidConfigurationException(String message, Throwable cause) {
		super(message, cause);
	}
}
