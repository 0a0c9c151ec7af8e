/** Stand-in for Google Play services' MetadataBuffer: the Metadata of a folder's files. */
package com.google.android.gms.drive;

import java.util.Iterator;
import java.util.List;

public class MetadataBuffer implements Iterable<Metadata> {
    private final List<Metadata> items;

    MetadataBuffer(List<Metadata> items) {
        this.items = items;
    }

    @Override
    public Iterator<Metadata> iterator() {
        return items.iterator();
    }

    /** Holds nothing that needs freeing here. */
    public void release() {
    }
}
