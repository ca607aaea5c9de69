/*
 * Shows a suggestion form with a typology spinner and hands the filled-in fields to an email app.
 * sendSuggestion serves as the send button's click handler. It checks the required fields, then
 * builds a plain-text ACTION_SEND intent to a fixed recipient, with the typology in the subject
 * and the fields in the body.
 */
package com.telvavo.catalapp

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter

import kotlinx.android.synthetic.main.activity_suggestion_form.*

class SuggestionFormActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_suggestion_form)

        ArrayAdapter.createFromResource(this,
                R.array.typology_array, android.R.layout.simple_spinner_item).also { adapter ->
            // Specify the layout to use when the list of choices appears
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            // Apply the adapter to the spinner
            typeSpinner.adapter = adapter
        }
    }

    fun sendSuggestion(view: View) {
        val name = nameEditText.text.toString().trim()
        val email = emailEditText.text.toString().trim()
        val comment = commentEditText.text.toString().trim()
        // Name, email, comment and a spinner choice other than the first entry are required, and
        // the phone is optional. Position 0 counts as no choice made.
        if (name == "" || email == "" || typeSpinner.selectedItemPosition == 0 || comment == "") {
            showMessage(R.string.empty_fields_suggestion)
        } else {
            val type = typeSpinner.selectedItem.toString()
            val phone = phoneEditText.text.toString().trim()

            val emailIntent = Intent(Intent.ACTION_SEND)
            emailIntent.type = "text/plain"
            emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf("contact@mail.example"))
            // The subject is the chosen typology text followed by " - Android".
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "$type - Android")
            emailIntent.putExtra(Intent.EXTRA_TEXT, "Nom: $name\nEmail: $email\nTelèfon: $phone\nComentari:\n$comment")
            // The chooser with a null title lets the user pick the mail app each time instead of
            // using a default handler.
            startActivity(Intent.createChooser(emailIntent, null))
        }
    }
}
