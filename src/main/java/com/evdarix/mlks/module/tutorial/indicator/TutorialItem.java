/*
 * Immutable value set once in the constructor. isImage decides whether value is read as a drawable
 * resource id or as a step number. The getters return the fields unchanged, and label can be null,
 * since nothing checks it.
 */
package com.evdarix.mlks.module.tutorial.indicator;

/**
 * One step of a tutorial page: a drawable resource id when isImage is true, otherwise the step
 * number, with the text shown beside it by StepItemView.
 */
public final class TutorialItem {

    private final int value;
    private final String label;
    private final boolean isImage;

    public TutorialItem(final int value, final String label, final boolean isImage) {
        this.value = value;
        this.label = label;
        this.isImage = isImage;
    }

    public int getValue() {
        return this.value;
    }

    public String getLabel() {
        return this.label;
    }

    public boolean isImage() {
        return this.isImage;
    }
}
