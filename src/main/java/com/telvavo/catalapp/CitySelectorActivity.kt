/*
 * Each edit of the search field sends a new autocomplete query to Google Places, limited to
 * cities. A successful answer replaces the whole list of predictions in the adapter and redraws
 * it. A failure shows the error's message, or the no-connection text when there is none. A tap
 * reads the prediction at that row, so the adapter must still hold the list that was shown when
 * the tap lands.
 */
package com.telvavo.catalapp

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.ListView
import com.google.android.libraries.places.api.Places
import com.google.android.libraries.places.api.model.AutocompletePrediction
import com.google.android.libraries.places.api.model.TypeFilter
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest
import com.google.gson.Gson

/**
 * Looks cities up in Google Places as the user types. A tap returns RESULT_OK with the chosen
 * City as Gson JSON under the "city" extra.
 */
class CitySelectorActivity : BaseActivity() {

    /**
     * Shared by the list's click handler and the text watcher. It is set in onCreate before either
     * of them can fire.
     */
    private var _searchAdapter: SearchPlacesAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_city_selector)

        val placesClient = Places.createClient(this)
        _searchAdapter = SearchPlacesAdapter(this)
        val listView = findViewById<ListView>(R.id.listView)
        listView.adapter = _searchAdapter
        listView.setOnItemClickListener { _, _, position, _ ->
            val prediction = _searchAdapter?.getItem(position) as AutocompletePrediction
            // The primary text is the prediction's short name. Passing null asks for it without
            // any styling of the matched characters.
            val city = City(prediction.getPrimaryText(null).toString(), prediction.placeId)
            setResult(Activity.RESULT_OK, Intent().putExtra("city", Gson().toJson(city)))
            finish()
        }

        findViewById<EditText>(R.id.searchEditText).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            // Runs after every change, so each keystroke makes its own request; no check for blank
            // text is made here.
            override fun afterTextChanged(s: Editable) {
                val request = FindAutocompletePredictionsRequest.builder()
                    .setTypeFilter(TypeFilter.CITIES)
                    .setQuery(s.toString())
                    .build()
                // The adapter only swaps its data, so notifyDataSetChanged must follow for the
                // rows to redraw.
                placesClient.findAutocompletePredictions(request).addOnSuccessListener { response ->
                    _searchAdapter?.setData(response.autocompletePredictions)
                    _searchAdapter?.notifyDataSetChanged()
                }.addOnFailureListener { e ->
                    showMessage(e.localizedMessage ?: getString(R.string.no_connection))
                }
            }
        })
    }
}
