/*
 * Adds a selected flag to database entities, together with helpers that toggle it and prefix
 * display text with a mark showing the state.
 */
package com.sytalin.mypoi.data.model;

import com.sytalin.mypoi.data.db.Entity;

import java.io.Serializable;

public abstract class Selectable extends Entity implements Serializable {


    public static final String CHECK_MARK = "\u2713 ";
    public static final String WIDE_SPACE = "\u3000 ";

    protected boolean selected = false;

    public boolean isSelected() {
        return this.selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void switchSelected() {
        selected = !selected;
    }

    /**
     * Selected items get a check mark, and others get a wide space of similar width so that lists
     * stay aligned. For example, "Park" becomes "✓ Park" when selected.
     */
    protected String selectize(String text) {
        return this.selected ? (new StringBuilder()).append(CHECK_MARK).append(text).toString()
                : (new StringBuilder()).append(WIDE_SPACE).append(text).toString();
    }
}
