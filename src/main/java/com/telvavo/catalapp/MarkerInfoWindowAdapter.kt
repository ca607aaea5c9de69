/*
 * Fills a single reused info-window view with a place's name, address, distance, score icon and
 * round photo when a map marker is tapped. The marker's snippet is the key used to fetch the place
 * from the weakly held MapActivity. The shared markerSet records, for each photo URL, that its
 * first load has already started, so that only the first load passes a completion callback.
 */
package com.telvavo.catalapp

import android.annotation.SuppressLint
import android.content.Context
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Marker
import com.squareup.picasso.Picasso

import java.lang.ref.WeakReference
import java.util.Hashtable

class MarkerInfoWindowAdapter(val context: Context, val markerSet:Hashtable<String, Boolean>, private val mapActivity: WeakReference<MapActivity>) : GoogleMap.InfoWindowAdapter {
    /**
     * One layout is inflated once and filled again for each marker, so every view it holds must be
     * set on every call or it keeps the values of the previous marker.
     */
    private var contents = LayoutInflater.from(context).inflate(R.layout.view_info_contents,null)

    /**
     * Returning null makes the map keep its default window frame and ask getInfoContents for the
     * inner content.
     */
    override fun getInfoWindow(marker: Marker?): View? {
        return null
    }

    @SuppressLint("InflateParams")
    override fun getInfoContents(marker: Marker?): View? {
        // POIItem puts placeId in the snippet, so this finds the place by its id. It yields null
        // if the activity has been collected or the id is unknown.
        val place = mapActivity.get()?.getPlace(marker?.snippet)

        if(place != null && marker != null) {
            val nameTextView = contents.findViewById<TextView>(R.id.nameTextView)
            nameTextView.text = place.name

            val addressTextView = contents.findViewById<TextView>(R.id.addressTextView)
            addressTextView.text = place.address

            val distanceTextView = contents.findViewById<TextView>(R.id.distanceTextView)
            // The distance is measured from the current location, which may be null when the
            // controller or the activity is gone.
            distanceTextView.text = place.distanceFormatted(mapActivity.get()?.locationController?.getCurrentLocation())

            val scoreImageView = contents.findViewById<ImageView>(R.id.scoreImageView)
            place.totalScoreIcon(context)?.let { scoreImageView.setImageResource(it) }

            val photoImageView = contents.findViewById<ImageView>(R.id.photoImageView)

            if(place.photoUrl != null) {
                // A photo seen before is loaded directly; the first load refreshes the info window when done
                if (markerSet[place.photoUrl!!] != null && markerSet[place.photoUrl!!]!!) {
                    Picasso.get().load("https://images.example/image//" + place.photoUrl!!)
                            .placeholder(R.drawable.placeholder_header_list)
                            .resize(56.toPx(), 56.toPx())
                            .transform(CircleTransform(5.toPx(), ContextCompat.getColor(context,R.color.light_red2)))
                            .centerCrop().into(photoImageView)
                } else {
                    // The entry is marked before the load starts, so a repeat call for the same
                    // photo takes the direct branch even if the first load has not finished.
                    markerSet[place.photoUrl!!] = true

                    Picasso.get().load("https://images.example/image//" + place.photoUrl!!)
                            .placeholder(R.drawable.placeholder_header_list)
                            .resize(56.toPx(), 56.toPx())
                            .transform(CircleTransform(5.toPx(), ContextCompat.getColor(context,R.color.light_red2)))
                            .centerCrop().into(photoImageView, InfoWindowRefresher(marker))
                }
            } else
                photoImageView.setImageResource(R.drawable.placeholder_header_list)

            return contents
        }

        // A null return lets the map fall back to its default content, made from the marker's
        // title and snippet.
        return null
    }
}
