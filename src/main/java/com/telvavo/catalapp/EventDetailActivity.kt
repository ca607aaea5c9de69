/*
 * Shows one event passed as a JSON string in the "event" extra, which Gson turns into an Event.
 * initController sets the image height to the display height, fills the text views and loads the
 * detail image. A LocationController delegate rewrites the distance each time a location arrives.
 * Without the extra, only the image sizing runs.
 */
package com.telvavo.catalapp

import android.graphics.Point
import android.location.Location
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView

import com.google.gson.Gson
import com.squareup.picasso.Picasso

class EventDetailActivity : BaseActivity() {

    /**
     * Null when the extra is missing or null. The text views then keep their layout defaults.
     */
    private var _event: Event? = null
    /**
     * Kept in a field so the controller stays referenced for the activity's lifetime.
     */
    private var _locationController: LocationController? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_event_detail)

        if (intent.hasExtra("event")) {
            val eventJson = intent.getStringExtra("event")
            if (eventJson != null) {
                _event = Gson().fromJson<Event>(eventJson, Event::class.java)
            }
        }

        this.initController()
    }

    private fun initController() {
        val size = Point()
        // size stays at 0,0 if the window manager or display is null.
        this.windowManager?.defaultDisplay?.let{ display->
            display.getSize(size)
        }

        // The layout params are changed in place so the image fills the display height.
        findViewById<ImageView>(R.id.imageView).layoutParams?.let{ layoutParams ->
            layoutParams.height = size.y
        }

        _event?.let{ event->
            _locationController = LocationController(object: LocationControllerDelegate {
                override fun locationUpdated(location: Location) {
                    // Recomputed on each update. It stays empty until the event has both
                    // coordinates.
                    findViewById<TextView>(R.id.distanceTextView).text = _event?.distanceFormatted(location)
                }
            }, this)

            findViewById<TextView>(R.id.titleTextView).text = _event?.title
            findViewById<TextView>(R.id.cityTextView).text = _event?.city
            findViewById<TextView>(R.id.dateTextView).text = _event?.dateText
            findViewById<TextView>(R.id.descriptionTextView).text = _event?.description

            // Loaded only when the detail image name is non-null, without placeholder or resize.
            if (_event?.detailImage != null) {
                Picasso.get().load("https://images.example/image//" + _event!!.detailImage!!).into(findViewById<ImageView>(R.id.imageView))
            }
        }
    }
}
