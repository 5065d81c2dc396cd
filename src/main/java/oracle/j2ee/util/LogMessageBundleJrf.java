package oracle.j2ee.util;

import java.util.ListResourceBundle;
import java.util.ResourceBundle;

/**
 * An abstract superclass for oracle log message resource bundles. Base
 * bundles get a marker resource bundle as their parent so that their
 * message ids are treated as OJDL message id keys.
 */
public abstract class LogMessageBundleJrf extends ListResourceBundle {
    /**
     * Contents of the marker bundle: the marker key with an empty value.
     */
    private static final Object[][] MARKER_BUNDLE_CONTENTS = {
        {
        "oracle.core.ojdl.logging.MessageIdKeyResourceBundle", ""
        }
    };
    /**
     * One shared parent instance serves every base bundle; it holds only the marker key, so
     * lookups that miss in the subclass fall through to it and then fail as usual.
     */
    private static final ResourceBundle OJDL_MARKER_BUNDLE =
        new ListResourceBundle() {
            @Override
            protected Object[][] getContents() {
                return MARKER_BUNDLE_CONTENTS;
            }
        };

    /**
     * Only base bundles (no locale suffix in the class name) get the
     * marker bundle as parent.
     */
    protected LogMessageBundleJrf() {
        // An underscore in the class name marks a locale variant, for example Messages_fr;
        // variants already chain to their base bundle, which carries the marker.
        if (getClass().getName().indexOf('_') < 0) {
            // Adding the OJDL marker key resource bundle as the parent.
            setParent(OJDL_MARKER_BUNDLE);
        }
    }
}
