/*
 * Shows the tutorial pages in a ViewPager with a circle indicator. The adapter's callback records
 * the tutorial as watched, which sends later launches straight to the map, then opens MapActivity
 * and closes this screen.
 */
package com.telvavo.catalapp

import android.content.Intent
import android.os.Bundle

import kotlinx.android.synthetic.main.activity_tutorial.*

class TutorialActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tutorial)

        viewPager.adapter = TutorialAdapter(this) {
            UserController.setTutorialWatched(this@TutorialActivity, true)
            startActivity(Intent(this@TutorialActivity, MapActivity::class.java))
            finish()
        }
        // The indicator reads the pager's adapter, so it is bound after the adapter is set.
        circleIndicator.setViewPager(viewPager)
    }

}
