/** Stand-in for Google Play services' BitmapDescriptor: a marker icon, a Bitmap or none (the default pin). */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

    final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
