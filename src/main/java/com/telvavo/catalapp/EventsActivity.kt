/*
 * Shows a list of events fetched when the screen is created and opens a detail screen for the
 * tapped one. onCreate builds the adapter, a location listener that passes new positions to the
 * adapter so distances redraw, and the list click handler, then asks the events controller for
 * data. The controller's callback either shows a message or stores the list in _events, which the
 * click handler and the adapter share. Until that list arrives the list view is empty and taps do
 * nothing.
 */
package com.telvavo.catalapp

import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import com.google.gson.Gson

class EventsActivity : BaseActivity() {

    private val _eventsController = EventsController()
    private var _eventsAdapter : EventsAdapter? = null
    /**
     * This is the same list handed to the adapter, and click positions index into it, so both must
     * be replaced together.
     */
    private var _events = listOf<Event>()
    private var _locationController : LocationController? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_events)
        initController()
    }

    private fun initController() {
        val context : Context = this
        _eventsAdapter = EventsAdapter(context)
        _locationController = LocationController(object : LocationControllerDelegate {
            override fun locationUpdated(location: Location) {
                _eventsAdapter?.setLocation(location)
                _eventsAdapter?.notifyDataSetChanged()
            }
        }, this)
        val listView = findViewById<ListView>(R.id.listView)
        listView.adapter = _eventsAdapter
        listView.onItemClickListener = object: AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // obrim info de l'event
                if (position < _events.size) {
                    val event = _events[position]
                    val eventDetailIntent = Intent(this@EventsActivity, EventDetailActivity::class.java)
                    // The event is passed to the detail screen as Gson JSON text under the key
                    // "event".
                    eventDetailIntent.putExtra("event", Gson().toJson(event))
                    startActivity(eventDetailIntent)
                }
            }
        }
        _eventsController.get(context, object : Callback {
            override fun onCompletion(arg: Any?) {
                if (arg is String) {
                    showMessage(arg)
                }
                else if (arg is ArrayList<*>) {
                    _events = arg as List<Event>
                    _eventsAdapter?.setData(_events)
                    _eventsAdapter?.notifyDataSetChanged()
                }
            }
        })
    }
}
