/*
 * Binds Rating items to rows through a ViewHolder kept in each row's tag, so recycled rows skip
 * the view lookups. setData only swaps the list reference, and while that list is null the count
 * is zero. The user's picture and the comment photo load through Picasso, with placeholders shown
 * until they arrive. A tap on share reaches the owner through CommentClickListener, together with
 * the row position.
 */
package com.telvavo.catalapp

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import com.squareup.picasso.Picasso
import java.text.DateFormat

/**
 * Rows of a place's comments: user, date, score, text and photo, with a share button.
 */
class CommentsAdapter(val context: Context, private val listener: CommentClickListener) : BaseAdapter() {

    /**
     * Implemented by the screen that owns the list. It receives the tapped button and the position
     * of its row.
     */
    interface CommentClickListener {
        fun onShareClick(view: View, position: Int)
    }

    private var _items: List<Rating>? = null
    private val _inflater: LayoutInflater = LayoutInflater.from(context)

    /**
     * The caller must call notifyDataSetChanged for the list to redraw.
     */
    fun setData(items: List<Rating>?) {
        _items = items
    }

    override fun getView(position: Int, view: View?, parent: ViewGroup?): View {
        // A recycled row already carries its holder, so only a fresh inflate creates one. Passing
        // false leaves attaching the row to ListView itself.
        val cell = view ?: _inflater.inflate(R.layout.listview_item_comment, parent, false).also { it.tag = ViewHolder(it) }
        val holder = cell.tag as ViewHolder
        val item = getItem(position) as Rating

        // Missing name parts become empty strings and trim removes the stray space. For example,
        // only the surname "Puig" gives "Puig", not " Puig".
        holder.nameTextView.text = "${item.userName ?: ""} ${item.userSurname ?: ""}".trim()
        holder.dateTextView.text = item.createdOn?.let { DateFormat.getDateInstance(DateFormat.MEDIUM).format(it) } ?: ""
        holder.scoreImageView.setImageResource(item.totalScoreIcon(context))
        holder.commentTextView.text = item.text
        // Set on every bind, because a recycled row may still carry the previous rating's
        // visibility. With no text the row collapses.
        holder.commentTextView.visibility = if (item.text != null) View.VISIBLE else View.GONE

        if (item.userPhotoUrl != null) {
            Picasso.get().load("https://images.example/image//${item.userPhotoUrl!!}")
                .placeholder(R.drawable.ic_inside_no_profile)
                .into(holder.userImageView)
        } else {
            // Set explicitly so that a recycled row does not keep the previous user's picture.
            holder.userImageView.setImageResource(R.drawable.ic_inside_no_profile)
        }

        if (item.photoUrl != null) {
            holder.photoImageView.visibility = View.VISIBLE
            Picasso.get().load("https://images.example/image//${item.photoUrl!!}")
                .placeholder(R.drawable.placeholder_header_list)
                .into(holder.photoImageView)
        } else {
            // Hidden on every bind without a photo, for the same reason: the row may have shown a
            // photo before.
            holder.photoImageView.visibility = View.GONE
        }

        // The listener is replaced on every bind, so the click reports this row's position and not
        // the one the view was first made for.
        holder.shareButton.setOnClickListener { listener.onShareClick(it, position) }

        return cell
    }

    override fun getItem(position: Int): Any = _items!![position]

    /**
     * Returns 0 when the position is out of range or the rating has no id.
     */
    override fun getItemId(position: Int): Long = _items?.getOrNull(position)?.id?.toLong() ?: 0

    override fun getCount(): Int = _items?.size ?: 0

    class ViewHolder(view: View) {
        val userImageView: ImageView = view.findViewById(R.id.userImageView)
        val nameTextView: TextView = view.findViewById(R.id.nameTextView)
        val dateTextView: TextView = view.findViewById(R.id.dateTextView)
        val scoreImageView: ImageView = view.findViewById(R.id.scoreImageView)
        val commentTextView: TextView = view.findViewById(R.id.commentTextView)
        val photoImageView: ImageView = view.findViewById(R.id.photoImageView)
        val shareButton: ImageButton = view.findViewById(R.id.shareButton)
    }
}
