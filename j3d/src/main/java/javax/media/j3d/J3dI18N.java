package javax.media.j3d;

import java.util.ResourceBundle;

/**
 * The messages of the exceptions, from ExceptionStrings.properties.
 */

class J3dI18N {

    static final ResourceBundle bundle =
	ResourceBundle.getBundle("javax.media.j3d.ExceptionStrings");

    static String getString(String key) {
	return bundle.getString(key);
    }

}
