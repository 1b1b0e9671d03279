package com.taldevex.i18n;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Reads the messages of the program from its resource bundles.
 */
public class i18nManager {
    public static String getString(String bundle, String key) {
        return ResourceBundle.getBundle(bundle).getString(key);
    }

    public static String getString(String bundle, String key, Object[] args) {
        // Braces in the bundle text are placeholders, so "{0}" becomes args[0]; single quotes
        // there are MessageFormat quoting.
        return MessageFormat.format(getString(bundle, key), args);
    }
}
