/*
 * Serves text from the "HooverResources" resource bundle through one lazily created shared
 * instance, formatting placeholders with MessageFormat when arguments are given.
 */
package com.ge.dspmicro.hoover.impl.util;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HooverResources {

	private static final String BUNDLE = "HooverResources";
	private static Logger _logger = LoggerFactory.getLogger(HooverResources.class);
	private ResourceBundle resources;
	private static HooverResources _resource = null;

	protected HooverResources() {
		try {
			// If the bundle can't be found, the error is only logged and resources stays null, so
			// every later lookup returns its key.
			resources = ResourceBundle.getBundle(BUNDLE);
		} catch (MissingResourceException ee) {
			_logger.error("Missing Resource Bundle " + BUNDLE, ee);
		}
	}

	public static HooverResources getInstance() {
		if (_resource == null) {
			_resource = new HooverResources();
		}
		return _resource;
	}

	public ResourceBundle getResourceBundle() {
		return resources;
	}

	// Falls back to the key itself when the bundle or the entry is missing.
	public String getString(String key) {
		if (resources == null) {
			_logger.error("Missing Resource Bundle " + BUNDLE);
			return key;
		}
		try {
			return resources.getString(key);
		} catch (MissingResourceException ee) {
			_logger.warn("Missing resource key=" + key);
			return key;
		}
	}

	public String getString(String key, Object... args) {

		// The fallback key also becomes the pattern, so a missing key "count {0}" with argument 5
		// yields "count 5".
		MessageFormat formatter = new MessageFormat(getString(key));
		return formatter.format(args);

	}

}
