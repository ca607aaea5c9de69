/*
 * Feeds a list view with one row per place, showing its name, address, total score icon, distance,
 * localized types and photo. The caller supplies the places and the current location through the
 * two setters, and each row is rebuilt from these whenever the list asks for it. Rows are recycled
 * through a view holder stored in the row's tag, and photos load asynchronously.
 */
package com.telvavo.catalapp

import android.content.Context
import android.location.Location
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.squareup.picasso.Picasso

class PlacesAdapter(context: Context) : BaseAdapter() {
    private var _items:List<Place>? = null
    private var _location:Location? = null
    private val _inflater:LayoutInflater = LayoutInflater.from(context)
    val context = context

    /**
     * Stores the list by reference without notifying observers, so the rows show the new data only
     * when the list is next redrawn.
     */
    fun setData(items:List<Place>?) {
        this._items = items
    }

    fun setLocation(location:Location?) {
        this._location = location
    }

    override fun getView(position: Int, view: View?, parent: ViewGroup?) : View {
        var cell = view

        // A new row is inflated only when there is no recycled view; the holder's cached lookups
        // then serve every later reuse of that row.
        if (cell == null) {
            cell = this._inflater.inflate(R.layout.listview_item_place, parent, false)
            cell.tag = ViewHolder(cell)
        }

        val holder:ViewHolder = cell!!.tag as ViewHolder
        val item = getItem(position) as Place

        holder.nameTextView.text = item.name
        holder.addressTextView.text = item.address

        val icon = item.totalScoreIcon(this.context)
        if (icon != null) holder.scoreImageView.setImageResource(icon)
        else holder.scoreImageView.setImageResource(R.drawable.ic_sensevaloracio)

        // Also updates each place's stored `distance` for the current location.
        holder.distanceTextView.text = item.distanceFormatted(this._location)
        holder.typesTextView.text = item.localizedTypes(this.context)

        // A place without a photo path gets the placeholder directly, so a recycled row never
        // keeps the previous place's image.
        if (item.photoUrl != null) {
            Picasso.get()
                .load("https://places.example/image//${item.photoUrl!!}")
                .placeholder(R.drawable.placeholder_header_list)
                .resize(toPx(56), toPx(56))
                .transform(CircleTransform(toPx(5), ContextCompat.getColor(this.context, R.color.light_red2)))
                .centerCrop()
                .into(holder.photoImageView)
        } else {
            holder.photoImageView.setImageResource(R.drawable.placeholder_header_list)
        }

        return cell
    }

    /**
     * Assumes data has been set; the list only asks for positions below `getCount`, which is 0
     * while no data is set.
     */
    override fun getItem(position: Int) : Any {
        return this._items!![position]
    }

    /**
     * Returns 0 when there is no data, the position is out of range or the place has no id.
     */
    override fun getItemId(position: Int) : Long {
        val items = this._items

        if (items != null) {
            if ((position < items.size) && (items[position].id != null)) {
                return items[position].id!!.toLong()
            }
        }

        return 0
    }

    override fun getCount() : Int {
        if (this._items != null) {
            return this._items!!.size
        } else {
            return 0
        }
    }

    /**
     * Looks up the row's child views once, at inflation, so `getView` skips `findViewById` on
     * reused rows.
     */
    class ViewHolder(view:View) {
        val photoImageView:ImageView = view.findViewById(R.id.photoImageView)
        val scoreImageView:ImageView = view.findViewById(R.id.scoreImageView)
        val nameTextView:TextView = view.findViewById(R.id.nameTextView)
        val distanceTextView:TextView = view.findViewById(R.id.distanceTextView)
        val addressTextView:TextView = view.findViewById(R.id.addressTextView)
        val typesTextView:TextView = view.findViewById(R.id.typesTextView)
    }
}
