/*
 * Builds each PropertyResourceBundle from a character Reader over the resource, so properties
 * files are decoded as UTF-8 rather than by the default byte decoding.
 */
package net.lanbeno.waiting.caller.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/**
 *
 * ResourceBundle のプロパティファイルを UTF-8 で読み込む
 *
 */
public class ResourceBundleUtf8Control extends ResourceBundle.Control {

	@Override
	public ResourceBundle newBundle(String baseName, Locale locale, String format,
									ClassLoader loader, boolean reload)
			throws IllegalAccessException, InstantiationException, IOException {
		// For base name "bundles.lang" and a Japanese locale this gives "bundles.lang_ja" and then
		// the resource path "bundles/lang_ja.properties".
		String bundleName = toBundleName(baseName, locale);
		String resourceName = toResourceName(bundleName, "properties");
		// The stream and both readers are closed on return, once the bundle has read all entries.
		try (InputStream stream = loader.getResourceAsStream(resourceName);
			InputStreamReader isr = new InputStreamReader(stream, "UTF-8");
			BufferedReader reader = new BufferedReader(isr)) {
			return new PropertyResourceBundle(reader);
		}
	}
}
