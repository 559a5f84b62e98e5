/*
 * Mutable holder for a screen layout description: a layout type, primary and secondary layout ids,
 * a size pair, a ConstraintSet and the main and secondary FrameLayout containers. Callers fill it
 * through setters and read it back through getters. Nothing is validated or derived, so unset ints
 * read as 0 and unset objects as null.
 */
package com.evroza.booking.model;

import android.util.Pair;
import android.widget.FrameLayout;

import androidx.constraintlayout.widget.ConstraintSet;

public class LayoutConfiguration {
    private int layoutType;
    private int primaryLayoutId;
    private int secondaryLayoutId;
    /**
     * android.util.Pair is immutable, so changing the size means passing a new Pair to setSize.
     */
    private Pair<Integer, Integer> size;
    private ConstraintSet constraintSet;
    private FrameLayout main;
    private FrameLayout secondary;

    public LayoutConfiguration() {
    }

    public void setPrimaryLayoutId(int primaryLayoutId) {
        this.primaryLayoutId = primaryLayoutId;
    }

    public int getPrimaryLayoutId() {
        return primaryLayoutId;
    }

    public void setSecondaryLayoutId(int secondaryLayoutId) {
        this.secondaryLayoutId = secondaryLayoutId;
    }

    public int getSecondaryLayoutId() {
        return secondaryLayoutId;
    }

    public void setConstraintSet(ConstraintSet constraintSet) {
        this.constraintSet = constraintSet;
    }

    public void setMain(FrameLayout main) {
        this.main = main;
    }

    public void setSecondary(FrameLayout secondary) {
        this.secondary = secondary;
    }

    public void setLayoutType(int layoutType) {
        this.layoutType = layoutType;
    }

    public void setSize(Pair<Integer, Integer> size) {
        this.size = size;
    }

    public ConstraintSet getConstraintSet() {
        return constraintSet;
    }

    public FrameLayout getMain() {
        return main;
    }

    public FrameLayout getSecondary() {
        return secondary;
    }

    public int getLayoutType() {
        return layoutType;
    }

    public Pair<Integer, Integer> getSize() {
        return size;
    }

    /**
     * Returns the default Object form, the class name and hash code, so no field values appear in
     * logs.
     */
    @Override
    public String toString() {
        return super.toString();
    }

}
