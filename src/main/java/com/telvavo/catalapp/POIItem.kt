/*
 * Adapts a Place to the map clustering library, replacing missing fields with fixed defaults.
 */
package com.telvavo.catalapp

import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.clustering.ClusterItem

class POIItem(val place: Place): ClusterItem {
    override fun getPosition(): LatLng {
        val location = place.location()
        // A place with no location is placed at 0,0 rather than left out of the cluster.
        return if(location != null)
            LatLng(location.latitude, location.longitude)
        else
            LatLng(0.0,0.0)
    }

    override fun getTitle(): String {
        return if (place.name != null) place.name!! else ""
    }

    override fun getSnippet(): String {
        // The placeId carried here is the key that the info-window adapter uses to look the place
        // up again.
        return if (place.placeId != null) place.placeId!! else ""
    }
}
