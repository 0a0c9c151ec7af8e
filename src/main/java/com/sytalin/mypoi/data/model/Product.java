package com.sytalin.mypoi.data.model;

import com.sytalin.mypoi.service.kml.OptionsWrapper;

import java.util.Collection;
import java.util.Collections;

/**
 * Something sold in the store or offered by the data server, identified by its SKU; a price of 0
 * means free.
 */
public class Product extends PoiCollection {

    protected String sku;
    /**
     * 0 means free. Products built without a price are therefore free.
     */
    protected double price;
    protected String[] categories;

    public Product() {
    }

    public Product(String sku) {
        this.sku = sku;
    }

    public Product(String name, String description, String sku, double price) {
        super(name, description);
        this.sku = sku;
        this.price = price;
    }

    public String getSku() {
        return sku;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public double getPrice() {
        return price;
    }

    public String[] getCategories() {
        return categories;
    }

    /**
     * A product holds no points of its own; Description loads its file's points.
     */
    @Override
    public Collection<OptionsWrapper> loadOptions() {
        // Returns an empty list each time, so no points are shown for a product.
        return Collections.emptyList();
    }

    /**
     * A product belongs to no tag or description, so nothing is added.
     */
    @Override
    public void addSelfToCorrectCollection(Collection<Tag> tags, Collection<Description> descriptions) {
    }

    @Override
    public void remove() {
    }

    @Override
    protected String getTableName() {
        return null;
    }
}
