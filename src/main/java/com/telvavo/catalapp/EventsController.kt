/*
 * Fetches the events resource through WebServiceController and turns a successful JSON array reply
 * into Event objects, one per array element. The callback receives either that list or the
 * localized no-server-access message. A reply that is not a WebServiceResponse produces no
 * callback at all.
 */
package com.telvavo.catalapp

import android.content.Context
import org.json.JSONArray

class EventsController {
    fun get(context: Context, callback: Callback) {
        WebServiceController.requestData(context, "events", callback = object : Callback {
            override fun onCompletion(arg: Any?) {
                if (arg is WebServiceController.WebServiceResponse) {
                    val json = arg.json
                    if (arg.success && json is JSONArray) {
                        val events = mutableListOf<Event>()
                        for (i in 0 until json.length()) {
                            val event = Event(json.getJSONObject(i))
                            events.add(event)
                        }
                        callback.onCompletion(events)
                    }
                    else {
                        callback.onCompletion(context.getString(R.string.no_server_access))
                    }
                }
            }
        })
    }
}
