/*
 * Fills the rows of the events list, inflating one item layout per event, from data and a device
 * location that the owning screen pushes in. setData and setLocation only store values, so the
 * caller must call notifyDataSetChanged afterwards for rows to redraw. getView reuses recycled
 * rows through a ViewHolder kept in the view tag and loads each event's image by name with
 * Picasso.
 */
package com.telvavo.catalapp

import android.content.Context
import android.location.Location
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.squareup.picasso.Picasso

class EventsAdapter(
    val context: Context,
) : BaseAdapter() {
    private val _inflater: LayoutInflater = LayoutInflater.from(context)
    /**
     * This stays null until setData is called, and getCount then reports zero rows, so the list
     * view never asks getItem or getItemId for a position while it is null.
     */
    private var _items : List<Event>? = null
    private var _location : Location? = null

    fun setData(items: List<Event>?) {
        _items = items
    }

    fun setLocation(location: Location?) {
        _location = location
    }

    override fun getItem(position: Int): Any {
        return _items!![position]
    }

    override fun getItemId(position: Int): Long {
        // An event without an id gets row id 0.
        return _items!![position].id?.toLong() ?: 0L
    }

    override fun getCount(): Int {
        return _items?.size ?: 0
    }

    override fun getView(
        position: Int,
        convertView: View?,
        parent: ViewGroup?
    ): View {
        var view = convertView
        val holder: ViewHolder

        // Recyling hack
        if (view == null) {
            view = _inflater.inflate(R.layout.listview_item_event, parent, false)
            holder = ViewHolder(view)
            view.tag = holder
        } else {
            // For a recycled row, its views were already looked up when it was first inflated.
            holder = view.tag as ViewHolder
        }
        val item = getItem(position) as Event
        holder.titleTextView.text = item.title
        holder.placeTextView.text = item.city
        // The distance text depends on the last location received, which is null before the first
        // update arrives.
        holder.distanceTextView.text = item.distanceFormatted(_location)
        holder.dateTextView.text = item.dateText
        holder.descriptionTextView.text = item.description
        val imageName = item.introImage
        if (imageName != null) {
            val url = "https://catalapp.example/image//" + imageName
            Picasso.get().load(url).into(holder.eventImageView)
        }
        else {
            // Clears the picture so a recycled row does not keep the previous event's image.
            holder.eventImageView.setImageDrawable(null)
        }
        return view!!
    }

    class ViewHolder(view: View){
        val eventImageView: ImageView
        val titleTextView: TextView
        val placeTextView: TextView
        val distanceTextView: TextView
        val dateTextView: TextView
        val descriptionTextView: TextView
        init {
            eventImageView = view.findViewById<ImageView>(R.id.eventImageView)
            titleTextView = view.findViewById<TextView>(R.id.titleTextView)
            placeTextView = view.findViewById<TextView>(R.id.placeTextView)
            distanceTextView = view.findViewById<TextView>(R.id.distanceTextView)
            dateTextView = view.findViewById<TextView>(R.id.dateTextView)
            descriptionTextView = view.findViewById<TextView>(R.id.descriptionTextView)
        }
    }
}
