/*
 * Shows one place received as JSON in the "place" extra: header details, score icons, a comment
 * list, an optional map and a slide-in rating panel. onCreate decodes the place and calls
 * initController, which wires the listeners, the comment adapter and the map, then calls showPlace
 * to fill the views. Rating starts at ratePlace, which either sends the user to login or opens the
 * panel through toggleRatingWrapper; prepareRatingViews then builds a RatingAdapter whose
 * callbacks reach publish and the photo popup. Camera, gallery and login results come back through
 * onActivityResult on request codes 1889, 1890 and 1892. A finished publish or login replaces
 * _place and calls showPlace again.
 */
package com.telvavo.catalapp

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.support.constraint.ConstraintLayout
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewPager
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ListView
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.gson.Gson
import com.google.maps.android.clustering.ClusterManager
import com.squareup.picasso.Picasso
import me.relex.circleindicator.CircleIndicator
import java.io.IOException

class PlaceDetailActivity : BaseActivity()
{
    /**
     * Current place; stays null when the launching intent has no usable "place" extra, in which
     * case showPlace does nothing and the map is never set up. The whole object is replaced after
     * login and after a successful publish.
     */
    var _place: Place? = null
    /**
     * The signed-in user's own entry among the place comments, recomputed by every showPlace call;
     * when null the rating panel starts from an empty Rating and the rate button reads "rate"
     * instead of "edit".
     */
    private var myRating: Rating? = null
    private val _placesController = PlacesController()
    /**
     * Filtered list handed to the adapter; share callbacks index into it by position, so it must
     * match what setData last received.
     */
    private var _comments: List<Rating> = emptyList()
    private var _commentsAdapter: CommentsAdapter? = null
    /**
     * True while the map is exposed: the toggle button hides the header ImageView in that mode and
     * shows it again otherwise.
     */
    private var _modeMap: Boolean = false
    /**
     * Both map fields are assigned only inside onMapReady and stay null until the map loads or
     * when the place has no coordinates.
     */
    private var _googleMap: GoogleMap? = null
    private var _clusterManager: ClusterManager<POIItem>? = null
    private var _headerView : View? = null
    /**
     * Photo slot that opened the media popup; camera and gallery results are passed to the
     * RatingAdapter for this view, so it must be set before either activity is launched.
     */
    var commentImageView : ImageView? = null

    /**
     * Output location given to the camera in openCamera; the 1889 result reads the full-size photo
     * back from here because the camera writes to this location.
     */
    private var imageUri: Uri? = null

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_place_detail)

        // Missing extra or null JSON leaves _place null instead of failing.
        if (intent.hasExtra("place"))
        {
            val json = intent.getStringExtra("place")
            if (json != null) {
                _place = Gson().fromJson(json, Place::class.java)
            }
        }

        // Must follow setContentView because initController looks up views by id.
        initController()
    }

    /**
     * Dispatches on the request codes passed to startActivityForResult by openCamera, openGallery
     * and the login prompts; other codes are ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
    {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode)
        {
            // Camera
            1889 ->
            {
                if (resultCode == Activity.RESULT_OK)
                {
                    // Photo is read from imageUri with getRotatedPhoto and then resized with a
                    // 400f limit; a null at either step leaves the slot unchanged.
                    var thumbnail = if (imageUri != null) getRotatedPhoto(imageUri!!, this) else null
                    thumbnail = if (thumbnail != null) resize(thumbnail, 400f) else null

                    // The cast holds because prepareRatingViews is the only place that sets this
                    // pager's adapter, and the popup that leads here exists only once it has run.
                    if(thumbnail != null){
                        val viewPager = findViewById<ViewPager>(R.id.viewPager)
                        (viewPager.adapter as RatingAdapter).setPhoto(commentImageView!!, thumbnail)
                    }
                }
            }
            // Gallery
            1890 ->
            {
                if (resultCode == Activity.RESULT_OK)
                {
                    // First tries getPathFromCameraData; if that gives null, falls back to
                    // decoding the picked image with getBitmapFromUri and resizing it to 400f. An
                    // IOException is only logged, so thumbnail stays null and nothing is shown.
                    var thumbnail = getPathFromCameraData(data, this)
                    if (thumbnail == null) {
                        try {
                            val bitmap = getBitmapFromUri(this, data)
                            thumbnail = if(bitmap != null) resize(bitmap, 400f) else null
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }
                    }

                    if(thumbnail != null){
                        val viewPager = findViewById<ViewPager>(R.id.viewPager)
                        (viewPager.adapter as RatingAdapter).setPhoto(commentImageView!!, thumbnail)
                    }
                }
            }
            // Login
            1892 ->
            {
                // LoginActivity was given the place as JSON and hands a place back in its result;
                // re-rendering recomputes myRating and the favourite icon for the now signed-in
                // user.
                if (resultCode == Activity.RESULT_OK)
                {
                    if(data != null){
                        if(data.hasExtra("place")){
                            val json = data.getStringExtra("place")
                            if(json != null){
                                _place = Gson().fromJson(json, Place::class.java)
                                showPlace()
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Back closes an open rating panel first and only leaves the screen when the panel is not
     * visible.
     */
    override fun onBackPressed()
    {
        if (findViewById<ConstraintLayout>(R.id.ratingWrapperLayout).visibility == View.VISIBLE)
        {
            toggleRatingWrapper()
        }
        else
        {
            super.onBackPressed()
        }
    }

    private fun initController()
    {
        // Inflated with the list as parent for layout params but not attached; addHeaderView
        // attaches it, and doing so before the adapter is set keeps headers working on older
        // platform versions.
        this._headerView = layoutInflater.inflate(R.layout.listview_header_place, findViewById<ListView>(R.id.listView), false)
        findViewById<ListView>(R.id.listView).addHeaderView(this._headerView)

        findViewById<ImageButton>(R.id.favButton).setOnClickListener(object: View.OnClickListener
        {
            override fun onClick(view: View)
            {
                // Signed-out users get a dialog; confirming opens login with request code 1892,
                // which re-renders the place on success.
                if (UserController.user == null)
                {
                    showMessage(R.string.you_must_be_logged_to_fav, DialogInterface.OnClickListener { _, _ ->
                        val intent = Intent(this@PlaceDetailActivity, LoginActivity::class.java)
                        intent.putExtra("place", Gson().toJson(_place))
                        startActivityForResult(intent, 1892)
                    })
                }
                else
                {
                    // Favouriting needs a server id and at least one comment or user rating;
                    // otherwise the tap does nothing. Example: numberOfComments 0 and
                    // numberOfUserRatings 3 passes, both 0 does not.
                    if (_place != null && _place?.id != null
                        && ((_place?.numberOfComments != null && _place!!.numberOfComments!! > 0)
                        || (_place?.numberOfUserRatings != null && _place?.numberOfUserRatings!! > 0)))
                    {
                        // Icon is set to the opposite of the current state before toggleFavourite
                        // flips it, so favourite true shows ic_fav.
                        if(_place!!.favourite){
                            this@PlaceDetailActivity.findViewById<ImageButton>(R.id.favButton)?.setImageResource(R.drawable.ic_fav)
                        }else{
                            this@PlaceDetailActivity.findViewById<ImageButton>(R.id.favButton)?.setImageResource(R.drawable.ic_fav_filled)
                        }
                        _place?.toggleFavourite(this@PlaceDetailActivity)

                    }
                }
            }
        })

        findViewById<Button>(R.id.rateButton).setOnClickListener { view ->
            ratePlace(view)
        }

        // Starts on the global score view; the detailed layout is hidden until its button is
        // pressed.
        findViewById<ConstraintLayout>(R.id.detailedScoreLayout).visibility = View.INVISIBLE
        val buttonsList = listOf<Button>(findViewById<Button>(R.id.globalButton), findViewById<Button>(R.id.detailedButton))

        for (button in buttonsList)
        {
            button.setOnClickListener(object: View.OnClickListener{
                override fun onClick(view: View)
                {
                    // Buttons are told apart by their layout tag: "0" shows the global layout, any
                    // other integer shows the detailed one. The selected button gets commentDate
                    // colour and the other clearRed; a non-numeric tag would throw in toInt.
                    if (view.tag.toString().toInt() == 0)
                    {
                        this@PlaceDetailActivity.findViewById<ConstraintLayout>(R.id.globalScoreLayout).visibility = View.VISIBLE
                        this@PlaceDetailActivity.findViewById<ConstraintLayout>(R.id.detailedScoreLayout).visibility = View.GONE
                        findViewById<Button>(R.id.globalButton).setTextColor(ContextCompat.getColor(this@PlaceDetailActivity, R.color.commentDate))
                        findViewById<Button>(R.id.detailedButton).setTextColor(ContextCompat.getColor(this@PlaceDetailActivity, R.color.clearRed))
                    }
                    else
                    {
                        this@PlaceDetailActivity.findViewById<ConstraintLayout>(R.id.globalScoreLayout).visibility = View.GONE
                        this@PlaceDetailActivity.findViewById<ConstraintLayout>(R.id.detailedScoreLayout).visibility = View.VISIBLE
                        findViewById<Button>(R.id.globalButton).setTextColor(ContextCompat.getColor(this@PlaceDetailActivity, R.color.clearRed))
                        findViewById<Button>(R.id.detailedButton).setTextColor(ContextCompat.getColor(this@PlaceDetailActivity, R.color.commentDate))
                    }
                }
            })
        }

        // Shares the place name plus a fixed link as plain text through a chooser; nothing happens
        // while there is no place.
        findViewById<ImageButton>(R.id.shareButton).setOnClickListener( object:View.OnClickListener {
            override fun onClick(view :View) {
                if(_place != null){
                    val sendIntent: Intent = Intent().apply {
                        action = Intent.ACTION_SEND
                        type = "text/plain"
                        putExtra(Intent.EXTRA_TEXT, "${_place!!.name}\r\n" + "http://onelink.to/7y24zc")
                        putExtra(Intent.EXTRA_SUBJECT, this@PlaceDetailActivity.getString(R.string.app_name))
                    }
                    startActivity(Intent.createChooser(sendIntent, null))
                }
            }
        })

        findViewById<ImageButton>(R.id.toggleModeButton).setOnClickListener( object:View.OnClickListener {
            override fun onClick(view :View) {
                // Flips the mode first so the branch below applies the new state.
                this@PlaceDetailActivity._modeMap = !this@PlaceDetailActivity._modeMap

                if(this@PlaceDetailActivity._modeMap){
                    this@PlaceDetailActivity.findViewById<ImageButton>(R.id.toggleModeButton)?.setImageResource(R.drawable.ic_photoicon)
                    this@PlaceDetailActivity.findViewById<ImageView>(R.id.imageView).visibility = View.INVISIBLE
                }else{
                    this@PlaceDetailActivity.findViewById<ImageButton>(R.id.toggleModeButton)?.setImageResource(R.drawable.ic_mapiconoff)
                    this@PlaceDetailActivity.findViewById<ImageView>(R.id.imageView).visibility = View.VISIBLE
                }
            }
        })

        // Comment shares are bounds-checked against _comments, so a stale position after a data
        // change is ignored.
        this._commentsAdapter = CommentsAdapter(this, object: CommentsAdapter.CommentClickListener{
            override fun onShareClick(view: View, position: Int)
            {
                if(position < _comments.size){
                    val comment = _comments[position]

                    val sendIntent: Intent = Intent().apply {
                        action = Intent.ACTION_SEND
                        type = "text/plain"
                        putExtra(Intent.EXTRA_TEXT, this@PlaceDetailActivity.getString(R.string.look_comment, comment.text) + "\r\nhttp://onelink.to/7y24zc")
                        putExtra(Intent.EXTRA_SUBJECT, this@PlaceDetailActivity.getString(R.string.app_name))
                    }

                    startActivity(Intent.createChooser(sendIntent, null))
                }
            }
        })

        findViewById<ListView>(R.id.listView).adapter = this._commentsAdapter

        // Map setup only happens when both coordinates are present; without them the map fragment
        // is left untouched.
        if (_place != null && _place!!.latitude != null && _place!!.longitude != null)
        {
            val mapFragment = supportFragmentManager.findFragmentById(R.id.mapView) as SupportMapFragment
            mapFragment.getMapAsync(object:OnMapReadyCallback
            {
                override fun onMapReady(googleMap: GoogleMap?)
                {
                    this@PlaceDetailActivity._googleMap = googleMap

                    // Cluster manager and its CustomRenderer must exist before any item is added,
                    // since the renderer draws the marker.
                    this@PlaceDetailActivity._clusterManager = ClusterManager<POIItem>(this@PlaceDetailActivity, this@PlaceDetailActivity._googleMap)
                    _clusterManager?.setRenderer(CustomRenderer(this@PlaceDetailActivity, _googleMap!!, _clusterManager!!))

                    // Customize map style
                    this@PlaceDetailActivity._googleMap?.setMapStyle(MapStyleOptions.loadRawResourceStyle(this@PlaceDetailActivity, R.raw.map_style))

                    // Normal map type
                    this@PlaceDetailActivity._googleMap?.mapType = GoogleMap.MAP_TYPE_NORMAL

                    // Disable indoor maps
                    this@PlaceDetailActivity._googleMap?.isIndoorEnabled  = false

                    // Center the camera on the place
                    this@PlaceDetailActivity._googleMap?.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(this@PlaceDetailActivity._place!!.latitude!!, this@PlaceDetailActivity._place!!.longitude!!), 19f))

                    // One item for this place only; cluster() is what actually renders the added
                    // item on the map.
                    val item = POIItem(this@PlaceDetailActivity._place!!)
                    _clusterManager?.addItem(item)
                    _clusterManager?.cluster()

                }
            })
        }

        // Runs synchronously, so text and scores appear before the asynchronous map is ready.
        this.showPlace()
    }

    /**
     * Re-renders every view from _place; safe to call repeatedly and used after creation, login
     * and publish.
     */
    private fun showPlace()
    {
        if (this._place != null)
        {
            findViewById<TextView>(R.id.nameTextView).text = this._place?.name
            findViewById<TextView>(R.id.addressTextView).text = this._place?.address
            findViewById<TextView>(R.id.typesTextView).text = this._place?.localizedTypes(this)

            if (this._place!!.favourite){
                this@PlaceDetailActivity.findViewById<ImageButton>(R.id.favButton)?.setImageResource(R.drawable.ic_fav_filled)
            }else{
                this@PlaceDetailActivity.findViewById<ImageButton>(R.id.favButton)?.setImageResource(R.drawable.ic_fav)
            }

            if (this._place?.photo != null)
            {
                findViewById<ImageView>(R.id.imageView).setImageBitmap(this._place!!.photo!!)
            }
            if (this._place?.photoUrl != null)
            {
                // When both a local bitmap and a photoUrl exist, the placeholder and then the
                // downloaded image replace the local bitmap.
                Picasso.get()
                    .load("https://images.example/image//${this._place!!.photoUrl!!}")
                    .placeholder(R.drawable.placeholder_header_detail)
                    .into(findViewById<ImageView>(R.id.imageView))
            }

            // Score-only entries with neither text nor photo are left out of the list, while the
            // myRating search below still scans the full comments.
            this._comments = this._place!!.comments.filter { it.text != null || it.photoUrl != null }

            if (this._commentsAdapter != null)
            {
                this._commentsAdapter?.setData(this._comments)
            }

            if (this._commentsAdapter != null)
            {
                this._commentsAdapter?.notifyDataSetChanged()
            }

            val context = this
            val globalScoreIcon = this._place!!.totalScoreIcon(context)
            // A null icon keeps whatever image the view already had; the same applies to the three
            // category icons below.
            if(globalScoreIcon != null)findViewById<ImageView>(R.id.globalScoreImageView).setImageResource(globalScoreIcon)

            val globalColor =  this._place!!.color(context, this._place!!.totalScore)
            findViewById<TextView>(R.id.globalValorationTextView).setTextColor(globalColor)

            // Shows the formatted rating count, or the without-rating text when the count is null
            // or 0.
            if (this._place?.numberOfUserRatings != null && this._place?.numberOfUserRatings!! > 0)
            {
                findViewById<TextView>(R.id.globalValorationTextView).text = String.format(getString(R.string.rating_number), this._place!!.numberOfUserRatings)
            }
            else
            {
                findViewById<TextView>(R.id.globalValorationTextView).setText(R.string.without_rating)
            }

            val oralScoreIcon = this._place!!.oralScoreIcon(context)
            if(oralScoreIcon != null)findViewById<ImageView>(R.id.oralScoreImageView).setImageResource(oralScoreIcon)
            val writtenScoreIcon = this._place!!.writtenScoreIcon(context)
            if(writtenScoreIcon != null)findViewById<ImageView>(R.id.writtenScoreImageView).setImageResource(writtenScoreIcon)
            val virtualScoreIcon = this._place!!.virtualScoreIcon(context)
            if(virtualScoreIcon != null) findViewById<ImageView>(R.id.virtualScoreImageView).setImageResource(virtualScoreIcon)

            findViewById<TextView>(R.id.oralScoreCountTextView).text = "${this._place!!.numberOfOralScoreRatings()}"
            findViewById<TextView>(R.id.writtenScoreCountTextView).text = "${this._place!!.numberOfWrittenScoreRatings()}"
            findViewById<TextView>(R.id.virtualScoreCountTextView).text = "${this._place!!.numberOfVirtualScoreRatings()}"

            // Recomputed on each render so a published rating or a new login switches the button
            // label between edit and rate.
            this.myRating = this._place!!.comments.find { it.userId == UserController.user?.id }
            if (this.myRating != null)
            {
                findViewById<Button>(R.id.rateButton).text = getString(R.string.edit_rating)
            }
            else
            {
                findViewById<Button>(R.id.rateButton).text = getString(R.string.rate)
            }
        }
    }

    fun closeRating(view: View)
    {
        this.toggleRatingWrapper()
    }

    /**
     * Opening rebuilds the pager through prepareRatingViews each time, so the panel always starts
     * from the current myRating; closing only hides it.
     */
    fun toggleRatingWrapper()
    {
        if (findViewById<ConstraintLayout>(R.id.ratingWrapperLayout).visibility == View.GONE)
        {
            this.prepareRatingViews()
            findViewById<ConstraintLayout>(R.id.ratingWrapperLayout).visibility = View.VISIBLE
        }
        else
        {
            findViewById<ConstraintLayout>(R.id.ratingWrapperLayout).visibility = View.GONE
        }
    }

    fun prepareRatingViews()
    {
        // A new Rating is used when the user has none, giving an empty form.
        val rating = this.myRating ?: Rating()

        val viewPager = findViewById<ViewPager>(R.id.viewPager)
        // First callback forwards the form to publish; second runs when a photo slot is tapped,
        // with canDelete choosing the menu that includes a delete entry.
        viewPager.adapter = RatingAdapter(this, rating, { rating, bitmap, photoErased ->
            this.publish(rating, bitmap, photoErased)
        }, { view, canDelete ->
            commentImageView = view

            var popup = PopupMenu(this@PlaceDetailActivity, view)
            popup.menuInflater.inflate(if (!canDelete) R.menu.media_menu else R.menu.media_menu_delete, popup.menu)

            // Camera and gallery go through the permission checks; delete clears the photo on the
            // adapter directly.
            popup.setOnMenuItemClickListener { item ->
                when (item.itemId){
                    R.id.action_camera -> tryOpenCamera()
                    R.id.action_gallery -> tryOpenGallery()
                    R.id.action_delete -> {
                        val viewPager = findViewById<ViewPager>(R.id.viewPager)
                        (viewPager.adapter as RatingAdapter).deletePhoto(view)
                    }

                }
                when(item.itemId) {
                    R.id.action_camera, R.id.action_gallery -> true
                    else -> false
                }
            }

            popup.show()
        })

        // Disabling clip-to-padding with a page margin lets neighbouring pages show at the edges;
        // the offscreen limit keeps up to two pages on each side alive.
        findViewById<ViewPager>(R.id.viewPager).setClipToPadding(false)
        findViewById<ViewPager>(R.id.viewPager).setPageMargin(10.toPx())
        findViewById<ViewPager>(R.id.viewPager).setOffscreenPageLimit(2)
        findViewById<CircleIndicator>(R.id.circleIndicator).setViewPager(findViewById<ViewPager>(R.id.viewPager))
    }

    /**
     * Same login gate as favouriting; signed-in users toggle the rating panel.
     */
    fun ratePlace(view: View)
    {
        if (UserController.user == null)
        {
            showMessage(R.string.you_must_be_logged_to_rate, DialogInterface.OnClickListener { _, _ ->
                val intent = Intent(this@PlaceDetailActivity, LoginActivity::class.java)
                intent.putExtra("place", Gson().toJson(_place))
                startActivityForResult(intent, 1892)
            })
        }
        else
        {
            this.toggleRatingWrapper()
        }
    }

    /**
     * Requires a place with a placeId and some content: an oral score, both written and virtual
     * scores, a photo, or non-blank text. Example: writtenScore set with virtualScore null, no
     * photo and blank text gives empty_rating_invalid; photoErased alone does not count as
     * content.
     */
    fun publish(rating: Rating, photo: Bitmap?, photoErased: Boolean)
    {
        val googlePlaceId = this._place?.placeId
        // Keyboard is hidden before any dialog or waiting view appears.
        this.hideKeyboard()
        if (this._place != null && googlePlaceId != null)
        {
            if (rating.oralScore != null || (rating.writtenScore != null && rating.virtualScore != null) || photo != null || (rating.text != null && rating.text?.trim() != ""))
            {
                if (UserController.user != null)
                {
                    this.showWaiting()
                    // Text is sent trimmed. The callback treats a String as an error message to
                    // show; anything else is cast to Place, replaces _place, re-renders and closes
                    // the panel.
                    this._placesController.publish(this, googlePlaceId, this._place?.id, rating.oralScore, rating.writtenScore, rating.virtualScore, rating.text?.trim(), photo, photoErased, object: Callback
                    {
                        override fun onCompletion(arg: Any?)
                        {
                            this@PlaceDetailActivity.hideWaiting()
                            if (arg is String)
                            {
                                this@PlaceDetailActivity.showMessage(arg)
                            }
                            else
                            {
                                this@PlaceDetailActivity._place = arg as Place
                                this@PlaceDetailActivity.showPlace()
                                this@PlaceDetailActivity.toggleRatingWrapper()
                            }
                        }
                    })
                }
                else
                {
                    // Panel is closed before the login dialog so it is not left open behind the
                    // login screen.
                    this.toggleRatingWrapper()
                    this.showMessage(R.string.you_must_be_logged_to_rate, DialogInterface.OnClickListener { _, _ ->
                        val intent = Intent(this@PlaceDetailActivity, LoginActivity::class.java)
                        intent.putExtra("place", Gson().toJson(_place))
                        startActivityForResult(intent, 1892)
                    })
                }
            }
            else
            {
                this.showMessage(R.string.empty_rating_invalid)
            }
        }
        else
        {
            this.showMessage(R.string.empty_rating_invalid)
        }
    }

    /**
     * Runtime permission is only requested from M onward, with code 200 matched in
     * onRequestPermissionsResult; earlier versions open the gallery at once.
     */
    fun tryOpenGallery(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), 200)
            } else {
                openGallery()
            }
        } else {
            openGallery()
        }
    }

    /**
     * Result returns on request code 1890 with the picked image in data.
     */
    fun openGallery(){
        startActivityForResult(
            Intent(
                Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            ), 1890
        )
    }

    /**
     * Same pattern as the gallery, with the camera permission and request code 100.
     */
    fun tryOpenCamera(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(arrayOf(Manifest.permission.CAMERA), 100)
            } else {
                openCamera()
            }
        } else {
            openCamera()
        }
    }

    /**
     * Creates a temp file and its uri, passes it as EXTRA_OUTPUT and grants read and write access
     * so the camera app can write there; the result returns on 1889.
     */
    fun openCamera() {
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

        imageUri = getUri(createTmpFileForPic(this), this)
        intent.putExtra( MediaStore.EXTRA_OUTPUT,  imageUri )
        intent.addFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION )
        intent.addFlags( Intent.FLAG_GRANT_WRITE_URI_PERMISSION )
        startActivityForResult(intent, 1889)
    }

    /**
     * Only the first grant result is checked because each request asks for a single permission; a
     * denial shows a toast and nothing opens.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            100 -> {
                // Check Camera
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openCamera()
                } else {
                    Toast.makeText(this, "Required permission is disable.", Toast.LENGTH_SHORT).show()
                }
            }
            200 -> {
                // Check Gallery
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openGallery()
                } else {
                    Toast.makeText(this, "Required permission is disable.", Toast.LENGTH_SHORT).show()
                }
            }
            else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }
}
