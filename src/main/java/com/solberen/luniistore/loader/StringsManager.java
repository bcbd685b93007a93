/*
 * Lazily created singleton that loads the "strings/bundle" resource bundle for the default locale,
 * uses English when that lookup fails, and returns localized messages by key.
 */
package com.solberen.luniistore.loader;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class StringsManager {

    private ResourceBundle bundle;

    /**
     * INSTANCE is built only on the first getSingleInstance call, and class initialization ensures
     * that happens once even across threads.
     */
    private static final class StringsManagerHolder {

        private static final StringsManager INSTANCE = new StringsManager();
    }

    private StringsManager() {
        try {
            bundle = ResourceBundle.getBundle("strings/bundle", Locale.getDefault());
        } catch (MissingResourceException ex) {
            bundle = ResourceBundle.getBundle("strings/bundle", Locale.ENGLISH);
        }
        if (bundle == null) {
            bundle = ResourceBundle.getBundle("strings/bundle", Locale.ENGLISH);
        }
    }

    public static StringsManager getSingleInstance() {
        return StringsManagerHolder.INSTANCE;
    }

    public String getString(String key) {
        return bundle.getString(key);
    }
}
