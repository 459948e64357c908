// Stand-in for the Google Maps class of this name.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() { }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate(new CameraUpdate.Move() {
            @Override
            public CameraPosition apply(CameraPosition current) {
                return new CameraPosition(latLng, zoom);
            }
        });
    }

    /**
     * Centres the bounds and zooms so that their larger span fills the view (a world of 360
     * degrees at zoom 0, halved at each level); the padding is ignored.
     */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, int padding) {
        return new CameraUpdate(new CameraUpdate.Move() {
            @Override
            public CameraPosition apply(CameraPosition current) {
                LatLng sw = bounds.southwest;
                LatLng ne = bounds.northeast;
                LatLng centre = new LatLng((sw.latitude + ne.latitude) / 2, (sw.longitude + ne.longitude) / 2);
                double span = Math.max(ne.latitude - sw.latitude, ne.longitude - sw.longitude);
                float zoom = span <= 0 ? current.zoom
                        : (float) Math.max(0, Math.min(21, Math.log(360 / span) / Math.log(2)));
                return new CameraPosition(centre, zoom);
            }
        });
    }
}
