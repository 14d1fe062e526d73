/*
 * An immutable key/value label whose equals and hashCode both use only the key and the value.
 */
package com.ca.apm.gaps.api;

import java.util.Objects;
import java.util.Optional;

/**
 * Label compared by its key and value.
 */
public class BasicLabel implements Label {
    private final String key;
    private final String value;

    public BasicLabel(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public static Label of(String key, String value) {
        return new BasicLabel(key, value);
    }

    /** A label whose value is null when the optional value is empty. */
    public static Label of(String key, Optional<String> value) {
        return new BasicLabel(key, value.orElse(null));
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, value);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // Any Label implementation is accepted here, so a BasicLabel equals another kind of Label
        // with the same key and value; null fails this check.
        if (!(obj instanceof Label))
            return false;
        Label other = (Label) obj;
        // Objects.equals lets a null key or value match only another null.
        return Objects.equals(key, other.getKey()) && Objects.equals(value, other.getValue());
    }

    @Override
    public String toString() {
        // Prints, for example, runtime=java, and a null value prints as runtime=null.
        return key + "=" + value;
    }
}
