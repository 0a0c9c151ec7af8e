/*
 * Adds a name and a description to selectable entities. It derives a document name from the name,
 * and toString shows the name with the selection mark. Subclasses must supply remove.
 */
package com.sytalin.mypoi.data.model;

public abstract class SelectableEntity extends Selectable {

    protected String name;
    protected String description;


    public SelectableEntity() {
    }

    public SelectableEntity(String name, String description) {
        this.name = name;
        this.description = description;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return this.description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Only one trailing ".kml" or ".kmz" is dropped, and slashes become underscores, so
     * "trips/rome.kmz" becomes "trips_rome". The name must not be null.
     */
    public String createDocumentName() {

        String tmpName = this.getName();

        if (tmpName.endsWith(".kml") || tmpName.endsWith(".kmz")) {
            tmpName = tmpName.substring(0, tmpName.length() - 4);
        }

        return tmpName.replaceAll("/", "_");
    }

    @Override
    public String toString() {
        return selectize(this.getName());
    }

    public abstract void remove();

    /**
     * Works like switchSelected but also returns the new state, so callers can toggle and read in
     * one step.
     */
    public boolean switchSelection() {
        selected = !selected;
        return this.selected;
    }

    /**
     * Only the name and description are copied. Description.copyFrom adds the style on top.
     */
    public void copyFrom(Description product) {
        this.setName(product.getName());
        this.setDescription(product.getDescription());
    }
}
