/*
 * Provides a product whose name and description come from Android string resources by id. Each
 * getter looks the text up on every call, so it follows the current locale, and only the SKU goes
 * to the parent.
 */
package com.sytalin.mypoi.data.model;

import com.sytalin.mypoi.PoiApplication;

public class ProductWithTranslation extends Product {

    private int nameId;
    private int descriptionId;

    public ProductWithTranslation(int nameId, int descriptionId, String sku) {
        super(sku);
        this.nameId = nameId;
        this.descriptionId = descriptionId;
    }

    public String getName() {
        return PoiApplication.getResourceString(this.nameId);
    }

    public String getDescription() {
        return PoiApplication.getResourceString(this.descriptionId);
    }
}
