/*
 * Displays the signed-in user's photo, full name and email from UserController. The data is
 * redrawn on every resume, so edits made in EditProfileActivity show on return, and the activity
 * closes itself when no user is held.
 */
package com.telvavo.catalapp

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.squareup.picasso.Picasso
import de.hdodenhof.circleimageview.CircleImageView

class ProfileActivity: BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)
    }

    override fun onResume() {
        super.onResume()
        showData()
    }

    fun showEditProfile(view: View) {
        startActivity(Intent(this, EditProfileActivity::class.java))
    }

    fun becomeMember(view: View) {
        openUrlInBrowser("https://www.org.example/col-labora/socis-subscripcio/")
    }

    fun showData() {
        UserController.user?.let { user ->
            if (user.photo != null && user.photo != "") {
                val url = "https://app.example/image//" + user.photo!!
                Picasso.get().load(url).placeholder(R.drawable.ic_inside_no_profile).resize(
                    160.toPx(),
                    160.toPx()
                ).centerCrop().into(findViewById<CircleImageView>(R.id.photoImageView))
            } else
                findViewById<CircleImageView>(R.id.photoImageView).setImageResource(
                    R.drawable.ic_inside_no_profile
                )
            // The name is set only when both parts are non-null, and trim drops a stray space:
            // name "Ana" with surname "" gives "Ana".
            if (user.name != null && user.surname != null)
                findViewById<TextView>(R.id.nameTextView).text =
                    ("${user.name} ${user.surname}").trim()
            findViewById<TextView>(R.id.emailTextView).text = user.email
        } ?: run {
            // With no user, the activity closes.
            finish()
        }
    }

}
