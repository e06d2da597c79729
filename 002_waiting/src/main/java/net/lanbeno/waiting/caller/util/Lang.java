/*
 * Loads the "bundles.lang" resource bundle as UTF-8 and the stylesheet it names, and lets screens
 * look up text, format messages and apply that stylesheet. Both lookups return the key itself when
 * the key is missing or formatting fails.
 */
package net.lanbeno.waiting.caller.util;

import java.text.MessageFormat;
import java.util.ResourceBundle;

import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;

public class Lang {

	public static final ResourceBundle bundle = ResourceBundle.getBundle("bundles.lang", new ResourceBundleUtf8Control());
	public static final String css = Lang.class.getResource(bundle.getString("app.css")).toExternalForm();

	public static void setResource(FXMLLoader loader) {
		loader.setResources(bundle);
	}
	public static void setStyleSheet(Scene scene) {
		// Clearing first leaves this stylesheet as the scene's only one.
		scene.getStylesheets().clear();
		scene.getStylesheets().add(css);
	}
	public static String getString(String key) {
		try {
			return bundle.getString(key);
		} catch (Exception e) {
			return key;
		}
	}
	public static String getString(String key, Object... args) {
		try {
			String format = bundle.getString(key);
			return MessageFormat.format(format, args);
		} catch (Exception e) {
			return key;
		}
	}
}
