/*
 * Runs a five-page rating pager: three score pages, a photo page and a comment page with a publish
 * button. instantiateItem inflates each page on demand from the layout named by its
 * RatingPagerEnum entry and binds its widgets to the adapter's own copy of the rating. Score
 * buttons set or clear one score and resize themselves to mark the selection. setPhoto and
 * deletePhoto keep a pending bitmap and an erase flag, which the photo page reads when it is
 * rebuilt or tapped. Publish passes the copy, the bitmap and the flag to publishClick.
 */
package com.telvavo.catalapp

import android.content.Context
import android.graphics.Bitmap
import android.support.v4.view.PagerAdapter
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.squareup.picasso.Picasso

/**
 * publishClick receives the edited rating, any newly picked bitmap and whether the photo was
 * removed; imageClick receives the photo view and whether it currently shows or will load an
 * image.
 */
class RatingAdapter(
    val context: Context,
    rating: Rating,
    private val publishClick: (Rating, Bitmap?, Boolean) -> Unit,
    private val imageClick: (ImageView, Boolean) -> Unit
) : PagerAdapter() {

    /**
     * Page edits write to this clone, and this clone is what publishClick receives; the
     * constructor argument is not written to after cloning.
     */
    var rating: Rating = rating.clone()
    /**
     * Indexed by page position 0 to 4, so its order must match RatingPagerEnum.
     */
    private val titles = listOf(
        R.string.oral_care,
        R.string.written_care,
        R.string.virtual_care,
        R.string.wanna_add_photo_,
        R.string.extra_comments
    )
    /**
     * A bitmap picked in this session through setPhoto; null when none was picked or after
     * deletePhoto.
     */
    private var photo: Bitmap? = null
    /**
     * True after deletePhoto and false after setPhoto, so a rebuilt photo page stops reloading
     * rating.photoUrl and publish can report the removal.
     */
    private var photoErased = false
    /**
     * Entry order is page order: instantiateItem looks pages up with values()[position] and
     * getCount uses the entry count.
     */
    enum class RatingPagerEnum(val layoutResId: Int) {
        PAGE_1(R.layout.view_score),
        PAGE_2(R.layout.view_score),
        PAGE_3(R.layout.view_score),
        PAGE_4(R.layout.view_comment_photo),
        PAGE_5(R.layout.view_comment)
    }

    /**
     * Only acts when the button's isSelected differs from the target, so callers must call this
     * before updating isSelected, or the resize is skipped. Example: an unselected button with
     * target true gets 48.toPx() for both width and height; deselecting gives 40.toPx(). The cast
     * needs the button's parent to supply LinearLayout.LayoutParams.
     */
    fun changeButtonSize(button: ImageButton, finalSelectedState: Boolean) {
        if (button.isSelected != finalSelectedState) {
            val pixels = if (finalSelectedState) 48.toPx() else 40.toPx()
            val layoutParams = button.layoutParams as LinearLayout.LayoutParams
            Log.d("JRM","SIZE: $pixels")
            Log.d("JRM","LP: ${layoutParams.width}")
            layoutParams.height = pixels
            layoutParams.width = pixels
            button.layoutParams = layoutParams
        }
    }

    /**
     * The score indexes five labels from very_bad at 0 to very_good at 4, so a score outside 0 to
     * 4 throws IndexOutOfBoundsException. A null score shows no_rating on the gray outlined
     * background.
     */
    fun setText(textView: TextView, score: Int?) {
        val texts = listOf(
            R.string.very_bad,
            R.string.bad,
            R.string.normal,
            R.string.good,
            R.string.very_good
        )

        if (score != null) {
            textView.text = context.getString(texts[score])
            textView.background = context.getDrawable(R.drawable.bg_white_rounded)
        } else {
            textView.text = context.getText(R.string.no_rating)
            textView.background = context.getDrawable(R.drawable.bg_transparent_stroke_gray_rounded)
        }
    }

    /**
     * The layout is inflated without attaching, added to the container at the end and returned, so
     * the view itself is the key that isViewFromObject compares.
     */
    override fun instantiateItem(collection: ViewGroup, position: Int): Any {
        val enum = RatingPagerEnum.values()[position]
        val inflater = LayoutInflater.from(context)
        val layout = inflater.inflate(enum.layoutResId, collection, false)

        // Pages 0-2 rate oral, written and virtual care; 3 holds the photo, 4 the comment
        when(position) {
            0 -> {
                layout.findViewById<TextView>(R.id.titleTextView).text = context.getString(titles[position])
                var buttons = arrayOf(
                    layout.findViewById<ImageButton>(R.id.score0Button),
                    layout.findViewById<ImageButton>(R.id.score1Button),
                    layout.findViewById<ImageButton>(R.id.score2Button),
                    layout.findViewById<ImageButton>(R.id.score3Button),
                    layout.findViewById<ImageButton>(R.id.score4Button)
                )
                val buttonList = buttons.toList()

                // Each button's tag must parse as an Int; the one equal to the stored oral score
                // starts enlarged and selected, and a null score matches none.
                buttonList.forEach { button ->
                    if (button.tag.toString().toInt() == rating.oralScore) {
                        changeButtonSize(button, true)
                        button.isSelected = true
                    }
                    layout.findViewById<ImageView>(R.id.scoreImageView).setImageResource(rating.icon(context, rating.oralScore))
                    setText(layout.findViewById<TextView>(R.id.scoreTextView), rating.oralScore)

                    // A tap on the selected button clears the score to null; a tap on any other
                    // sets the score from its tag and shrinks the rest. Example: with tag 2
                    // selected, tapping tag 4 sets oralScore to 4, enlarges button 4 and shrinks
                    // button 2. The icon and label are refreshed afterwards in both cases.
                    button.setOnClickListener {
                        if (it.isSelected) {
                            rating.oralScore = null
                            changeButtonSize(button, false)
                            button.isSelected = false
                        } else {
                            rating.oralScore = button.tag.toString().toInt()
                            changeButtonSize(button, true)
                            button.isSelected = true
                            buttonList.forEach {
                                if (button != it) {
                                    changeButtonSize(it, false)
                                    it.isSelected = false
                                }
                            }
                        }
                        layout.findViewById<ImageView>(R.id.scoreImageView).setImageResource(rating.icon(context, rating.oralScore))
                        setText(layout.findViewById<TextView>(R.id.scoreTextView), rating.oralScore)
                    }
                }
            }
            // Same selection flow as page 0, bound to writtenScore.
            1 -> {
                layout.findViewById<TextView>(R.id.titleTextView).text = context.getString(titles[position])
                var buttons = arrayOf(
                    layout.findViewById<ImageButton>(R.id.score0Button),
                    layout.findViewById<ImageButton>(R.id.score1Button),
                    layout.findViewById<ImageButton>(R.id.score2Button),
                    layout.findViewById<ImageButton>(R.id.score3Button),
                    layout.findViewById<ImageButton>(R.id.score4Button)
                )
                val buttonList = buttons.asList()

                buttonList.forEach { button ->
                    if (button.tag.toString().toInt() == rating.writtenScore) {
                        changeButtonSize(button, true)
                        button.isSelected = true
                    }
                    layout.findViewById<ImageView>(R.id.scoreImageView).setImageResource(rating.icon(context, rating.writtenScore))
                    setText(layout.findViewById<TextView>(R.id.scoreTextView), rating.writtenScore)

                    button.setOnClickListener {
                        if (it.isSelected) {
                            rating.writtenScore = null
                            changeButtonSize(button, false)
                            button.isSelected = false
                        } else {
                            rating.writtenScore = button.tag.toString().toInt()
                            changeButtonSize(button, true)
                            button.isSelected = true
                            buttonList.forEach {
                                if (button != it) {
                                    changeButtonSize(it, false)
                                    it.isSelected = false
                                }
                            }
                        }
                        layout.findViewById<ImageView>(R.id.scoreImageView).setImageResource(rating.icon(context, rating.writtenScore))
                        setText(layout.findViewById<TextView>(R.id.scoreTextView), rating.writtenScore)
                    }
                }
            }
            // Same selection flow as page 0, bound to virtualScore.
            2 -> {
                layout.findViewById<TextView>(R.id.titleTextView).text = context.getString(titles[position])
                var buttons = arrayOf(
                    layout.findViewById<ImageButton>(R.id.score0Button),
                    layout.findViewById<ImageButton>(R.id.score1Button),
                    layout.findViewById<ImageButton>(R.id.score2Button),
                    layout.findViewById<ImageButton>(R.id.score3Button),
                    layout.findViewById<ImageButton>(R.id.score4Button)
                )
                val buttonList = buttons.asList()

                buttonList.forEach { button ->
                    if (button.tag.toString().toInt() == rating.virtualScore) {
                        changeButtonSize(button, true)
                        button.isSelected = true
                    }
                    layout.findViewById<ImageView>(R.id.scoreImageView).setImageResource(rating.icon(context, rating.virtualScore))
                    setText(layout.findViewById<TextView>(R.id.scoreTextView), rating.virtualScore)

                    button.setOnClickListener {
                        if (it.isSelected) {
                            rating.virtualScore = null
                            changeButtonSize(button, false)
                            button.isSelected = false
                        } else {
                            rating.virtualScore = button.tag.toString().toInt()
                            changeButtonSize(button, true)
                            button.isSelected = true
                            buttonList.forEach {
                                if (button != it) {
                                    changeButtonSize(it, false)
                                    it.isSelected = false
                                }
                            }
                        }
                        layout.findViewById<ImageView>(R.id.scoreImageView).setImageResource(rating.icon(context, rating.virtualScore))
                        setText(layout.findViewById<TextView>(R.id.scoreTextView), rating.virtualScore)
                    }
                }
            }
            3 -> {
                layout.findViewById<TextView>(R.id.titleTextView).text = context.getString(titles[position])
                var imageView = layout.findViewById<ImageView>(R.id.imageView)
                // A rebuilt page shows the picked bitmap, or nothing once the photo was deleted.
                photo?.let { imageView.setImageBitmap(it) }
                // The stored photoUrl is appended to a fixed base address and loaded with Picasso,
                // but only when no bitmap was picked and the photo was not erased.
                rating.photoUrl?.takeIf { photo == null && !photoErased }?.let {
                    Picasso.get().load("https://app.example/image//"+it).into(imageView)
                }
                imageView.setOnClickListener {
                    // Computed at tap time rather than at bind time, so it reflects any setPhoto
                    // or deletePhoto calls made since the page was built.
                    val hasImage = photo != null || (rating.photoUrl != null && !photoErased)
                    imageClick(imageView, hasImage)
                }
            }
            4 -> {
                layout.findViewById<TextView>(R.id.titleTextView).text = context.getString(titles[position])

                var editText = layout.findViewById<EditText>(R.id.editText)
                // The text is set before the watcher is attached, so filling the field from the
                // rating does not trigger a write back.
                editText.setText(rating.text)
                editText.addTextChangedListener(object : TextWatcher {
                    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int){ }
                    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) { }
                    override fun afterTextChanged(s: Editable) {
                        // Every edit stores the trimmed text, so leading and trailing whitespace
                        // never reaches the rating.
                        rating.text = s.toString().trim()
                    }
                })

                layout.findViewById<Button>(R.id.publishButton)
                    .setOnClickListener(object : View.OnClickListener{
                        override fun onClick(v: View?) {
                            // Sends the current state. A null photo with photoErased true means
                            // the existing photo was removed; a null photo with false means it was
                            // left unchanged.
                            publishClick(rating, photo, photoErased)
                        }
                    })
            }
        }

        collection.addView(layout)
        return layout
    }

    override fun getCount(): Int {
        // Five pages, one per RatingPagerEnum entry.
        return RatingPagerEnum.values().size
    }

    override fun isViewFromObject(view: View, item: Any): Boolean {
        // Identity comparison works because instantiateItem returns the inflated view itself as
        // the page key.
        return view === item
    }

    /**
     * Removes the page view; a key that is not a View is ignored.
     */
    override fun destroyItem(collection: ViewGroup, position: Int, view: Any) {
        (view as? View)?.let { collection.removeView(it) }
    }

    /**
     * Clears the erase flag so the new bitmap takes precedence over photoUrl on rebuilds and at
     * publish.
     */
    fun setPhoto(imageView: ImageView, image: Bitmap){
        photo = image
        photoErased = false
        imageView.setImageBitmap(image)
    }


    /**
     * Only the given view is cleared; the flag and null photo keep a rebuilt photo page empty and
     * tell publishClick the photo was removed.
     */
    fun deletePhoto(imageView: ImageView) {
        imageView.setImageDrawable(null)
        photoErased = true
        photo = null
    }
}
