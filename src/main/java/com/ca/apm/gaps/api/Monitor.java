package com.ca.apm.gaps.api;

import java.util.List;
import java.util.Optional;

/**
 * Something that monitors a target, such as an agent; it provides the bundle with the id getBundleId.
 */
public interface Monitor {
    String getId();

    String getName();

    String getBundleId();

    List<Label> getLabels();

    Optional<Label> getLabelWithKey(String key);

    void addLabel(Label label);
}
