/*
 * Shows a screen where the user edits search filters, then returns them to the activity that
 * launched it. onCreate collects the three groups of buttons and reads an optional "filters" map
 * from the launching intent. initController then fills the text fields and selects the buttons
 * that match that map. Clicks on category buttons toggle freely, while the sort and result groups
 * allow one choice each, and every change is restyled by styleTextView. applyFilters builds a new
 * map with the same keys (name, city, categories, sorting, results), adds only the ones that are
 * set, and returns it as the "filters" extra with RESULT_OK.
 */
package com.telvavo.catalapp

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.TextView

class FiltersActivity : BaseActivity() {

    //Views
    private var categoryButtons: List<TextView>? = null
    private var sortButtons: List<TextView>? = null
    private var resultButtons: List<TextView>? = null

    //Data
    private var _filters = hashMapOf<String, Any>()
    /**
     * _selectedSorting and _selectedResults hold the tag of the chosen sort and result button. The
     * value 0 counts as no choice, so applyFilters leaves it out.
     */
    private var _selectedSorting = 0
    private var _selectedResults = 0
    /**
     * Order matters: each category button's tag is an index into this list, so tag "4" means
     * "hospital".
     */
    private val _categoryOptions = listOf(
        "store",
        "grocery_or_supermarket",
        "cafe",
        "restaurant",
        "hospital",
        "bank",
        "lodging"
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_filters)

        //Filtres
        categoryButtons = listOf(findViewById(R.id.category1TextView),
            findViewById(R.id.category2TextView),
            findViewById(R.id.category3TextView),
            findViewById(R.id.category4TextView),
            findViewById(R.id.category5TextView),
            findViewById(R.id.category6TextView),
            findViewById(R.id.category7TextView))
        sortButtons = listOf(findViewById(R.id.sort1TextView),
            findViewById(R.id.sort2TextView),
            findViewById(R.id.sort3TextView))
        resultButtons = listOf(findViewById(R.id.results1TextView),
            findViewById(R.id.results2TextView))


        //Intent
        if (intent.hasExtra("filters")) {
            // This is an unchecked cast: the map's values must have the types that initController
            // casts them to (String, List<String> or Int).
            _filters = intent.getSerializableExtra("filters") as HashMap<String, Any>
        }

        //Init UI
        initController()
    }


    /**
     * Leaves through onBackPressed without calling setResult, so no filters are passed back.
     */
    fun cancel(view: View) {
        onBackPressed()
    }

    fun applyFilters(view: View) {
        val filtersResult = hashMapOf<String, Any>()

        // Blank or whitespace-only input is dropped, so the key is left out rather than stored
        // empty.
        var text = findViewById<EditText>(R.id.nameEditText).text.toString().trim()
        if (text != "") filtersResult["name"] = text

        text = findViewById<EditText>(R.id.cityEditText).text.toString().trim()
        if (text != "") filtersResult["city"] = text

        val categoryStrings = arrayListOf<String>()
        categoryButtons?.forEach {
            if (it.isSelected) {
                // Tags must parse to 0 through 6 to index _categoryOptions. For example, a
                // selected button tagged "2" adds "cafe".
                val tag = it.tag as String
                categoryStrings.add(_categoryOptions[tag.toInt()])
            }
        }
        if (categoryStrings.size > 0) {
            filtersResult["categories"] = categoryStrings
        }

        if (_selectedSorting > 0) {
            filtersResult["sorting"] = _selectedSorting
        }

        if (_selectedResults > 0) {
            filtersResult["results"] = _selectedResults
        }

        // The extra uses the same key and map layout that onCreate reads, so passing this result
        // into the next launch restores the screen.
        val resultIntent = Intent()
        resultIntent.putExtra("filters", filtersResult)
        setResult(Activity.RESULT_OK, resultIntent)
        finish()
    }

    /**
     * Selected views get bg_filter with white text, and unselected ones get the bordered
     * background with light_black text. The text colour is set only when the view is a TextView.
     */
    fun styleTextView(view: View) {
        if (view.isSelected) {
            view.setBackgroundResource(R.drawable.bg_filter)
            (view as? TextView)?.setTextColor(
                ContextCompat.getColor(
                    this,
                    android.R.color.white
                )
            )
        } else {
            view.setBackgroundResource(R.drawable.bg_light_red_border_rounded)
            (view as? TextView)?.setTextColor(
                ContextCompat.getColor(
                    this,
                    R.color.light_black
                )
            )
        }
    }

    fun categorySelected(view: View) {
        // Each category toggles on its own, so any number of them can be selected, including none.
        view.isSelected = !view.isSelected
        styleTextView(view)
    }

    fun sortingSelected(view: View) {
        // Tapping the button that is already selected does nothing, so the group keeps its current
        // choice.
        if (!view.isSelected) {
            sortButtons?.forEach {
                // Selects the tapped button and clears the others. _selectedSorting takes the
                // tapped view's tag, not the tag of the loop item.
                it.isSelected = it == view
                styleTextView(it)
                val tag = view.tag as String
                _selectedSorting = tag.toInt()
            }
        }
    }

    fun resultsSelected(view: View) {
        // Uses the same single-choice pattern as sortingSelected, for the results group.
        if (!view.isSelected) {
            resultButtons?.forEach {
                it.isSelected = it == view
                styleTextView(it)
                val tag = view.tag as String
                _selectedResults = tag.toInt()
            }
        }
    }

    /**
     * Must run after onCreate has built the button lists, because it selects buttons through them.
     */
    private fun initController() {
        // When UserController.user is null, this pair of views is hidden.
        if (UserController.user == null) {
            findViewById<TextView>(R.id.textView5).visibility = View.GONE
            findViewById<HorizontalScrollView>(R.id.horizontalScrollView3).visibility = View.GONE
        }

        if (_filters.containsKey("name")) {
            findViewById<EditText>(R.id.nameEditText).setText(_filters["name"] as String)
        }

        if (_filters.containsKey("city")) {
            findViewById<EditText>(R.id.cityEditText).setText(_filters["city"] as String)
        }

        if (_filters.containsKey("categories")) {
            (_filters["categories"] as List<String>).forEach { category ->
                val index = _categoryOptions.indexOf(category)
                categoryButtons?.forEach {
                    val tag = it.tag as String
                    if (tag.toInt() == index) {
                        it.isSelected = true
                        styleTextView(it)
                    }
                }
            }
        }

        //Ordenació
        var sorting = 0
        // If sorting is missing it defaults to 0, so any sort button tagged "0" is shown as
        // selected. _selectedSorting stays 0 and applyFilters still leaves it out.
        if (_filters.containsKey("sorting")) {
            sorting = _filters["sorting"] as Int
            _selectedSorting = sorting
        }
        sortButtons?.forEach {
            val tag = it.tag as String
            if (tag.toInt() == sorting) {
                it.isSelected = true
                styleTextView(it)
            }
        }

        // Results follow the same default as sorting and fall back to 0.
        var results = 0
        if (_filters.containsKey("results")) {
            results = _filters["results"] as Int
            _selectedResults = results
        }
        resultButtons?.forEach {
            val tag = it.tag as String
            if (tag.toInt() == results) {
                it.isSelected = true
                styleTextView(it)
            }
        }
    }
}
