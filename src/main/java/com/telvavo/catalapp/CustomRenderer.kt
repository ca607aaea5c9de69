/*
 * Extends the clustering library's default renderer so that each single place gets a score icon.
 * After the default options are filled in, the marker icon is replaced with the drawable from
 * totalScoreIcon(context, true). When that returns null, the default marker stays. Clusters are
 * drawn as usual.
 */
package com.telvavo.catalapp

import android.content.Context
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.MarkerOptions
import com.google.maps.android.clustering.ClusterManager
import com.google.maps.android.clustering.view.DefaultClusterRenderer

/**
 * Draws each place with the marker of its total score.
 */
class CustomRenderer(private val context: Context, map: GoogleMap, clusterManager: ClusterManager<POIItem>) :
    DefaultClusterRenderer<POIItem>(context, map, clusterManager) {

    override fun onBeforeClusterItemRendered(item: POIItem, markerOptions: MarkerOptions) {
        super.onBeforeClusterItemRendered(item, markerOptions)
        item.place.totalScoreIcon(context, true)?.let { markerOptions.icon(BitmapDescriptorFactory.fromResource(it)) }
    }
}
