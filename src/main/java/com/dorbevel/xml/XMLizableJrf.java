package com.dorbevel.xml;

import java.io.PrintWriter;

/**
 * A descriptor part that writes itself back as XML.
 */
public interface XMLizableJrf {

    /**
     * Writes the part's element, each line starting with the given indent.
     */
    public void writeXML(PrintWriter w, String indent);
}
