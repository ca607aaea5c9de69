/*
 * Keeps the places on screen in _places and gives the same list to the cluster manager and to the
 * list adapter. That way a list position and a marker snippet both resolve to the same Place. The
 * nearby load starts only once both the map and a location fix have arrived, whichever comes last.
 * The filter search, the name search and the nearby load all go through PlacesController. Screen
 * results for filters (1893) and login (1892) come back through onActivityResult. A local
 * broadcast marks the news as unseen and refreshes the badge.
 */
package com.telvavo.catalapp

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.Location
import android.os.Bundle
import android.support.v4.content.LocalBroadcastManager
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.libraries.places.api.Places
import com.google.android.libraries.places.api.model.AutocompletePrediction
import com.google.android.libraries.places.api.model.TypeFilter
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest
import com.google.gson.Gson
import com.google.maps.android.clustering.ClusterManager
import java.lang.ref.WeakReference
import java.util.Hashtable

/**
 * Main screen: places around the user on a map or in a list, search by name, filters, and the way
 * to events, profile or login, and the suggestion form.
 */
class MapActivity : BaseActivity(), OnMapReadyCallback, LocationControllerDelegate {

    var locationController: LocationController? = null
    private val _placesController = PlacesController()
    /**
     * Empty until the first answer arrives. List taps and getPlace index into it, so it must match
     * what the adapter and the clusters show.
     */
    private var _places: List<Place> = emptyList()
    private var _placesAdapter: PlacesAdapter? = null
    private var _searchAdapter: SearchPlacesAdapter? = null
    private var _googleMap: GoogleMap? = null
    private var _clusterManager: ClusterManager<POIItem>? = null
    private var _location: Location? = null
    /**
     * Sent to FiltersActivity and replaced by what it returns. An empty map means no filters, and
     * the plain nearby load is used instead.
     */
    private var filters = hashMapOf<String, Any>()

    /**
     * Any broadcast with this action marks the news as unwatched. The badge then stays visible
     * until showEvents runs.
     */
    private val notificationReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            UserController.setNewsWatched(this@MapActivity, false)
            showNewsMark()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_map)

        _placesAdapter = PlacesAdapter(this)
        val listView = findViewById<ListView>(R.id.listView)
        listView.adapter = _placesAdapter
        // The position indexes _places. showPlaces sets _places together with the adapter's data,
        // so the positions line up.
        listView.setOnItemClickListener { _, _, position, _ -> showPlaceDetail(_places[position]) }

        initSearch()

        // Registered for the whole life of the activity and removed in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(notificationReceiver, IntentFilter("notificationReceived"))

        (supportFragmentManager.findFragmentById(R.id.mapView) as SupportMapFragment).getMapAsync(this)
        // Created after the map is requested. Whichever of onMapReady and locationUpdated runs
        // last starts the load.
        locationController = LocationController(this, this)
    }

    override fun onResume() {
        super.onResume()
        showNewsMark()
    }

    override fun onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationReceiver)
        locationController?.destroy()
        super.onDestroy()
    }

    override fun onMapReady(googleMap: GoogleMap?) {
        // If the map is null, _googleMap stays unset and loadNearbyPlaces keeps returning early.
        val map = googleMap ?: return
        _googleMap = map
        map.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.map_style))
        map.mapType = GoogleMap.MAP_TYPE_NORMAL
        map.isIndoorEnabled = false

        val clusterManager = ClusterManager<POIItem>(this, map)
        clusterManager.setRenderer(CustomRenderer(this, map, clusterManager))
        _clusterManager = clusterManager
        // The cluster manager reclusters when the camera stops and handles marker taps, so it
        // needs both listeners.
        map.setOnCameraIdleListener(clusterManager)
        map.setOnMarkerClickListener(clusterManager)
        map.setInfoWindowAdapter(MarkerInfoWindowAdapter(this, Hashtable(), WeakReference(this)))
        // The marker's snippet is looked up as a place id. A marker with no matching place opens
        // nothing.
        map.setOnInfoWindowClickListener { marker -> getPlace(marker.snippet)?.let { showPlaceDetail(it) } }

        loadNearbyPlaces()
    }

    override fun locationUpdated(location: Location) {
        _location = location
        // Each fix recentres the map and reloads the places around it.
        loadNearbyPlaces()
    }

    /**
     * Needs both the map and a fix: centres the map there and asks for the places that the map
     * shows.
     */
    private fun loadNearbyPlaces() {
        val map = _googleMap ?: return
        val location = _location ?: return
        val latLng = LatLng(location.latitude, location.longitude)
        // The camera moves first, at zoom 15, so the visible region read next belongs to the new
        // position.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15f))

        val northeast = map.projection.visibleRegion.latLngBounds.northeast
        val distance = FloatArray(1)
        // The distance in metres from the centre to the northeast corner becomes the search
        // radius. A circle of that radius reaches every corner of the visible rectangle.
        Location.distanceBetween(latLng.latitude, latLng.longitude, northeast.latitude, northeast.longitude, distance)

        _placesController.get(this, latLng, distance[0].toDouble(), placesCallback)
    }

    private val placesCallback = object : Callback {
        override fun onCompletion(arg: Any?) {
            // Also runs for nearby loads that never showed the dialog; hideWaiting simply does
            // nothing then.
            hideWaiting()
            // A String is an error message to show. A List holds the places, and any element that
            // is not a Place is dropped.
            if (arg is String) {
                showMessage(arg)
            } else if (arg is List<*>) {
                showPlaces(arg.filterIsInstance<Place>())
            }
        }
    }

    private fun showPlaces(places: List<Place>) {
        _places = places
        // Stays null until the map is ready, but the list still gets the places in that case.
        // Clearing first keeps markers from the previous answer from staying on the map.
        _clusterManager?.let {
            it.clearItems()
            it.addItems(places.map { place -> POIItem(place) })
            it.cluster()
        }
        _placesAdapter?.setLocation(_location)
        _placesAdapter?.setData(places)
        _placesAdapter?.notifyDataSetChanged()
    }

    fun getPlace(placeId: String?): Place? {
        // Null ids never match, so a marker with a null snippet finds no place.
        return _places.find { it.placeId != null && it.placeId == placeId }
    }

    private fun showPlaceDetail(place: Place) {
        val intent = Intent(this, PlaceDetailActivity::class.java)
        // The detail screen reads the place back from this JSON extra.
        intent.putExtra("place", Gson().toJson(place))
        startActivity(intent)
    }

    private fun currentLatLng(): LatLng? {
        // Falls back to the map's centre when there is no fix yet. Returns null only when neither
        // is available.
        return _location?.let { LatLng(it.latitude, it.longitude) } ?: _googleMap?.cameraPosition?.target
    }

    private fun initSearch() {
        val placesClient = Places.createClient(this)
        _searchAdapter = SearchPlacesAdapter(this)
        val searchListView = findViewById<ListView>(R.id.searchListView)
        searchListView.adapter = _searchAdapter
        // A tapped suggestion is only a prediction. The full Place is fetched by its id, with the
        // keyboard hidden and the waiting dialog shown meanwhile, before the detail screen opens.
        searchListView.setOnItemClickListener { _, _, position, _ ->
            val prediction = _searchAdapter?.getItem(position) as AutocompletePrediction
            hideKeyboard()
            showWaiting()
            _placesController.get(this, prediction.placeId, callback = object : Callback {
                override fun onCompletion(arg: Any?) {
                    hideWaiting()
                    if (arg is Place) showPlaceDetail(arg) else if (arg is String) showMessage(arg)
                }
            })
        }

        findViewById<EditText>(R.id.searchEditText).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                // Blank text hides the suggestions and sends no query.
                if (s.isBlank()) {
                    searchListView.visibility = View.GONE
                    return
                }
                val request = FindAutocompletePredictionsRequest.builder()
                    .setTypeFilter(TypeFilter.ESTABLISHMENT)
                    .setQuery(s.toString())
                // Biases the suggestions to the bounds that LocationController builds around the
                // current point. With no known point the query goes out unbiased.
                currentLatLng()?.let { request.setLocationBias(locationController?.getBounds(it, 5000.0)) }
                placesClient.findAutocompletePredictions(request.build()).addOnSuccessListener { response ->
                    _searchAdapter?.setData(response.autocompletePredictions)
                    _searchAdapter?.notifyDataSetChanged()
                    // The list becomes visible only once results arrive, so a failed query leaves
                    // it as it was.
                    searchListView.visibility = View.VISIBLE
                }.addOnFailureListener { e ->
                    showMessage(e.localizedMessage ?: getString(R.string.no_connection))
                }
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled screen changes nothing, whatever the request was.
        if (resultCode != Activity.RESULT_OK) return

        when (requestCode) {
            // Filters
            1893 -> {
                @Suppress("UNCHECKED_CAST")
                filters = data?.getSerializableExtra("filters") as? HashMap<String, Any> ?: hashMapOf()
                val latLng = currentLatLng()
                // Clearing all the filters falls back to the nearby load. With filters set but no
                // known position, no search is made.
                if (filters.isEmpty()) {
                    loadNearbyPlaces()
                } else if (latLng != null) {
                    showWaiting()
                    _placesController.search(this, latLng, filters, placesCallback)
                }
            }
            // Login: a user without a city goes on to choose one
            1892 -> {
                // The default is true, so a missing extra does not open the profile editor.
                if (data?.getBooleanExtra("loggedUserHasCity", true) == false) {
                    startActivity(Intent(this, EditProfileActivity::class.java))
                }
            }
        }
    }

    fun toggleMode(view: View) {
        val listView = findViewById<ListView>(R.id.listView)
        // The list lies over the map, and the button then names the mode a tap would switch to.
        // For example, it reads "map" while the list is showing.
        val showList = listView.visibility != View.VISIBLE
        listView.visibility = if (showList) View.VISIBLE else View.GONE
        (view as Button).setText(if (showList) R.string.map else R.string.list)
    }

    fun showFilters(view: View) {
        val intent = Intent(this, FiltersActivity::class.java)
        // The current filters go along so that FiltersActivity can start from them.
        intent.putExtra("filters", filters)
        startActivityForResult(intent, 1893)
    }

    fun showProfile(view: View) {
        if (UserController.user != null) {
            startActivity(Intent(this, ProfileActivity::class.java))
        } else {
            // Launched with request 1892 so that onActivityResult can check whether the newly
            // logged-in user has a city.
            startActivityForResult(Intent(this, LoginActivity::class.java), 1892)
        }
    }

    fun showEvents(view: View) {
        // Opening the events counts as seeing the news. For a logged-in user the notifications are
        // also marked as read.
        UserController.setNewsWatched(this, true)
        if (UserController.user != null) NotificationsController.markAllAsRead(this)
        showNewsMark()
        startActivity(Intent(this, EventsActivity::class.java))
    }

    fun showSuggestionForm(view: View) {
        startActivity(Intent(this, SuggestionFormActivity::class.java))
    }

    private fun showNewsMark() {
        findViewById<ImageView>(R.id.newsImageView).visibility =
            if (UserController.newsWatched(this)) View.GONE else View.VISIBLE
    }
}
