/*
 * Shows the legal policy text, rendered from HTML with clickable links, and hides the no-policy
 * layout once the policy has been accepted. Accepting records it and restarts from the splash
 * screen.
 */
package com.telvavo.catalapp

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView

class PrivacyPolicyActivity: BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_privacy_policy)

        if(UserController.policyAccepted(this))
            findViewById<RelativeLayout>(R.id.noPolicyLayout).visibility = View.GONE

        val text = findViewById<TextView>(R.id.privacyPolicyTextView)

        // The fromHtml overload with a mode flag exists only from API 24 (N), so older versions
        // use the one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            text.text = Html.fromHtml(getString(R.string.new_legal_policy_body), Html.FROM_HTML_MODE_LEGACY)
        } else {
            text.text = Html.fromHtml(getString(R.string.new_legal_policy_body))
        }

        // Without this movement method, links in the rendered HTML would not respond to taps.
        text.movementMethod = LinkMovementMethod.getInstance()
    }

    fun acceptPolicy(view: View) {
        // Acceptance is stored before the splash screen starts, and finishing removes this screen
        // from the back stack.
        UserController.setPolicyAccepted(this, true)
        startActivity(Intent(this, SplashActivity::class.java))
        finish()
    }



}
