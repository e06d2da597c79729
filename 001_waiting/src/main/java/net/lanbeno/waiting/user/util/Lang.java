/*
 * Loads the "bundles.lang" bundle as UTF-8 once and shares it with FXML loaders and string
 * lookups, along with the stylesheet that its "app.css" entry names. Lookups fall back to the key
 * itself when the key is missing or formatting fails.
 */
package net.lanbeno.waiting.user.util;

import java.text.MessageFormat;
import java.util.ResourceBundle;

import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;

/**
 * Lang
 * <p>
 * 다중언어 지원.
 */
public class Lang {

  public static final ResourceBundle bundle =
    ResourceBundle.getBundle("bundles.lang", new ResourceBundleUtf8Control());
  public static final String css =
    Lang.class.getResource(bundle.getString("app.css")).toExternalForm();

  public static void setResource(FXMLLoader loader) {
    loader.setResources(bundle);
  }

  public static void setStyleSheet(Scene scene) {
    // Clearing first keeps a single copy of the stylesheet when a scene is styled again.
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
      // For example, a value "{0} left" with the argument 5 yields "5 left".
      return MessageFormat.format(bundle.getString(key), args);
    } catch (Exception e) {
      return key;
    }
  }
}
