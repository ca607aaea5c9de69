/*
 * Shows a static screen whose text comes from an HTML string resource, with links in it that can
 * be tapped.
 */
package com.telvavo.catalapp

import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.widget.TextView

class MoreInfoActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_more_info)

        val textView = findViewById<TextView>(R.id.moreInfoTextView)
        // On API 24 and up, the two-argument overload is used; older devices only have the
        // deprecated one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            textView.text= Html.fromHtml(getString(R.string.more_info_body), Html.FROM_HTML_MODE_LEGACY)
        } else {
            @Suppress("DEPRECATION")
            textView.text= Html.fromHtml(getString(R.string.more_info_body))
        }
        // Without this movement method, the anchors parsed from the HTML would show as links but
        // not respond to taps.
        textView.movementMethod= LinkMovementMethod.getInstance()
    }
}
