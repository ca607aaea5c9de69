package com.telvavo.catalapp

import com.google.android.gms.maps.model.Marker
import com.squareup.picasso.Callback

/**
 * Helper class to refresh the info adapter of an infowindow once the image has finished downloading.
 *
 * Uses Picasso
 */
class InfoWindowRefresher(private val markerToRefresh: Marker): Callback {

    /**
     * Showing the window again makes the map redraw it with the loaded image.
     */
    override fun onSuccess() {
        markerToRefresh.showInfoWindow()
    }

    override fun onError(e: Exception?) {

    }
}
