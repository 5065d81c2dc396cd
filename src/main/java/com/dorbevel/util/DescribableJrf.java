/*
 * Contract for objects with an editable name, display name and description, plus registration of
 * listeners for their property changes.
 */
package com.dorbevel.util;

import java.beans.PropertyChangeListener;

public interface DescribableJrf {
    String getName();

    String getDisplayName();

    String getDescription();

    void setName(String name);

    void setDisplayName(String displayName);

    void setDescription(String description);

    void addPropertyChangeListener(PropertyChangeListener propertyChangeListener);

    void removePropertyChangeListener(PropertyChangeListener propertyChangeListener);
}
