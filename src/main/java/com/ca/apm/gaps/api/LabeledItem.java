package com.ca.apm.gaps.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * Id, name, parent id and labels shared by targets and monitors; the field names are the JSON names that
 * TargetDeserializer reads. Two items are equal when their content is.
 */
abstract class LabeledItem {
    private String id;
    private String name;
    private String parentId;
    private List<Label> labels = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public List<Label> getLabels() {
        return labels;
    }

    public void setLabels(List<Label> labels) {
        this.labels = labels;
    }

    public Optional<Label> getLabelWithKey(String key) {
        return labels.stream().filter(label -> key.equals(label.getKey())).findFirst();
    }

    /** Adds the label unless it has no value or is already there. */
    public void addLabel(Label label) {
        if (label.getValue() != null && !labels.contains(label)) {
            labels.add(label);
        }
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name, parentId, labels);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        LabeledItem other = (LabeledItem) obj;
        return Objects.equals(id, other.id) && Objects.equals(name, other.name)
                && Objects.equals(parentId, other.parentId) && Objects.equals(labels, other.labels);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " [id=" + id + ", labels=" + labels + "]";
    }
}
