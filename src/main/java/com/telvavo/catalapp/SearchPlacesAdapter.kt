/*
 * Lists Places autocomplete predictions in a ListView, one row per prediction, with the primary
 * text as the name and the secondary text as the address. setData swaps the backing list that
 * getCount, getItem and getView all read, so the caller must refresh the list afterwards. Rows are
 * recycled through a ViewHolder kept in each view's tag.
 */
package com.telvavo.catalapp

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import com.google.android.libraries.places.api.model.AutocompletePrediction

class SearchPlacesAdapter(val context: Context) : BaseAdapter() {

    private var _items: List<AutocompletePrediction>? = null
    private val _inflater: LayoutInflater = LayoutInflater.from(context)

    /**
     * Only stores the reference. A null list makes getCount report zero rows.
     */
    fun setData(items: List<AutocompletePrediction>?) {
        _items = items
    }

    override fun getView(position: Int, view: View?, parent: ViewGroup?): View {
        var viewItem = view
        var holder: ViewHolder

        if (viewItem == null) {
            viewItem = _inflater.inflate(R.layout.listview_item_search_place, parent, false)
            holder = ViewHolder(viewItem)
            viewItem.tag = holder
        }

        // A recycled row already carries its holder in the tag, so the findViewById lookups run
        // once per inflated row.
        holder = viewItem!!.tag as ViewHolder
        val prediction = getItem(position) as AutocompletePrediction
        // Passing null as the style gives the plain text, with no highlighting of the matched
        // part.
        holder.nameTextView.text = prediction.getPrimaryText(null).toString()
        holder.addressTextView.text = prediction.getSecondaryText(null).toString()

        return viewItem
    }

    override fun getItem(position: Int): Any {
        return _items!![position]
    }

    override fun getCount(): Int {
        return _items?.size ?: 0
    }

    override fun getItemId(position: Int): Long {
        return 0
    }

    class ViewHolder(view: View) {

        val nameTextView: TextView
        val addressTextView: TextView

        init {
            nameTextView = view.findViewById<TextView>(R.id.nameTextView)
            addressTextView = view.findViewById<TextView>(R.id.addressTextView)
        }
    }
}
