/*
 * Base for named groups of map points, which the shown code implements as data files (Description)
 * and tags (Tag). Each group holds its loaded OptionsWrapper set and an optional style. Subclasses
 * define how options are loaded, how each one links back to its group, and which caller collection
 * the group joins. Groups sort by name.
 */
package com.sytalin.mypoi.data.model;

import com.sytalin.mypoi.service.kml.OptionsWrapper;
import com.sytalin.mypoi.service.parsers.kml.data.WaypointStyle;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Collection;
import java.util.HashSet;

public abstract class PoiCollection extends SelectableEntity implements Comparable<PoiCollection> {

    /**
     * Starts as an empty set and is left out of Java serialization. loadOptions in the subclasses
     * replaces it.
     */
    private transient Collection<OptionsWrapper> options = new HashSet<OptionsWrapper>();
    @JsonIgnore
    protected WaypointStyle style;

    public PoiCollection() {
    }

    public PoiCollection(String name) {
        this.setName(name);
    }

    public PoiCollection(String name, String description) {
        super(name, description);
    }

    public Collection<OptionsWrapper> getOptions() {
        return this.options;
    }

    public void setOptions(Collection<OptionsWrapper> options) {
        this.options = options;
    }

    public void setStyle(WaypointStyle style) {
        this.style = style;
    }

    public WaypointStyle getStyle() {
        return this.style;
    }

    /**
     * Defaults to the name, and Description overrides it with the real file path.
     */
    public String getFileName() {
        return this.getName();
    }

    /**
     * By default nothing is linked. Description sets itself as the option's collection, and Tag
     * adds itself to the option's tags.
     */
    public void setAsParent(OptionsWrapper optionsWrapper) {
    }

    public abstract Collection<OptionsWrapper> loadOptions();

    public abstract void addSelfToCorrectCollection(Collection<Tag> tags, Collection<Description> descriptions);

    @Override
    public int compareTo(PoiCollection o) {

        // Null sorts first; a null name sorts before any other name.
        if (o == null) return 1;
        if (this.name == null) return o.getName() == null ? 0 : -1;
        if (o.getName() == null) return 1;

        // The comparison is case-sensitive, so "Zoo" sorts before "apple".
        return this.name.compareTo(o.getName());
    }

    /**
     * Does nothing by default. Description and Tag override it to persist through SaveDataUtil.
     */
    public void saveToDb() {
    }
}
