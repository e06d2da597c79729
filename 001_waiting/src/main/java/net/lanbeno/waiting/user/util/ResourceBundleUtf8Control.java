/*
 * Replaces the default bundle loading so that each locale's properties file is read as UTF-8 text,
 * locating the file by its base name and locale.
 */
package net.lanbeno.waiting.user.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/**
 * ResourceBundleUtf8Control
 * <p>
 * UTF-8 인코딩의 다중언어 지원.
 */
public class ResourceBundleUtf8Control extends ResourceBundle.Control {

  @Override
  public ResourceBundle newBundle(
    String baseName,
    Locale locale,
    String format,
    ClassLoader loader,
    boolean reload
  ) throws IllegalAccessException, InstantiationException, IOException {

    // For the base "bundles.lang" and a Korean locale this gives "bundles/lang_ko.properties".
    String bundleName = toBundleName(baseName, locale);
    String resName = toResourceName(bundleName, "properties");
    try (InputStream is = loader.getResourceAsStream(resName);
      InputStreamReader isr = new InputStreamReader(is, "UTF-8");
      BufferedReader br = new BufferedReader(isr)) {
      // The reader closes when the try ends, after PropertyResourceBundle has read every entry.
      return new PropertyResourceBundle(br);
    }
  }
}
