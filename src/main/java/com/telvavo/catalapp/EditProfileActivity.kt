/*
 * Lets the signed-in user edit their profile fields, photo, city and password, and sends the
 * changes to the server. initController fills the form from UserController.user. The city
 * selector, camera and gallery are launched for a result with codes 1888, 1889 and 1890, and
 * onActivityResult stores what comes back in selectedCity and selectedImage. Permission requests
 * 100 and 200 lead to openCamera or openGallery once granted. save sends a partial User, then on
 * success reloads the user with UserController.me, moves the city topic subscription and finishes;
 * openCamera must set imageUri before the camera result can be read.
 */
package com.telvavo.catalapp

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.support.constraint.ConstraintLayout
import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.EditText
import android.widget.PopupMenu
import android.widget.Toast

import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import com.squareup.picasso.Picasso

import de.hdodenhof.circleimageview.CircleImageView

import java.io.IOException

class EditProfileActivity : BaseActivity() {

    /**
     * Set only from the city selector's result. save writes its name and placeId, so both are sent
     * as null when no city was picked on this screen.
     */
    private var selectedCity: City? = null
    /**
     * Photo from the camera or gallery. save attaches it only when it is non-null.
     */
    private var selectedImage: Bitmap? = null
    /**
     * Target Uri handed to the camera in openCamera and read back in the 1889 branch, so it must
     * still be set when the result arrives.
     */
    private var imageUri: Uri?= null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_profile)

        initController()
    }

    /**
     * Branches by the request codes used when launching: 1888 city selector, 1889 camera, 1890
     * gallery. A result other than RESULT_OK leaves all state unchanged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {

            // OPEN CITY SELECTOR
            1888 -> {
                if (resultCode == RESULT_OK) {
                    // Cleared first, so an OK result without a usable "city" extra drops any
                    // earlier choice and blanks the city field.
                    selectedCity = null
                    if (data != null && data.hasExtra("city")) {
                        val city = data.getStringExtra("city")
                        if (city != null) {
                            // The selector returns the city as a JSON string, which Gson turns
                            // back into a City.
                            selectedCity = Gson().fromJson<City>(city, City::class.java)
                        }
                    }

                    findViewById<EditText>(R.id.cityEditText).setText(selectedCity?.name)
                }
            }

            // IMAGE CAMERA
            1889 -> {
                if (resultCode == RESULT_OK) {
                    // The camera writes to imageUri instead of returning data, so the photo is
                    // read from that Uri and then resized with 400f. A null result keeps the
                    // current photo.
                    var bitmap = imageUri?.let { getRotatedPhoto(it, this) }
                    bitmap = if (bitmap != null) {
                        resize(bitmap, 400f)
                    } else {
                        null
                    }

                    if (bitmap != null) {
                        selectedImage = bitmap
                        findViewById<CircleImageView>(R.id.photoButton).setImageBitmap(selectedImage)
                    }
                }
            }

            // IMAGE GALLERY
            1890 -> {
                if (resultCode == RESULT_OK) {
                    // getPathFromCameraData is tried on the result intent first. Only when it
                    // returns null does getBitmapFromUri run, and only that fallback is resized.
                    // An IOException is printed and the current photo stays.
                    var bitmap = getPathFromCameraData(data,this)

                    if (bitmap == null) {
                        try {
                            bitmap = getBitmapFromUri(this,data)
                            bitmap = if (bitmap != null) {
                                resize(bitmap, 400f)
                            } else {
                                null
                            }
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }
                    }

                    if (bitmap != null) {
                        selectedImage = bitmap
                        findViewById<CircleImageView>(R.id.photoButton).setImageBitmap(selectedImage)
                    }
                }
            }
        }
    }

    /* ******************************************************************************************************************************
     * ***                                                INIT                                                                      ***
     * ****************************************************************************************************************************** */

    fun initController() {

        // Without a signed-in user the screen closes at once, because save and changePassword take
        // the id from UserController.user.
        val user = UserController.user
        if (user == null) {
            finish()
            return
        }

        user.photo?.let{
            // An empty photo name skips loading, so the view keeps its layout image. Otherwise the
            // image is shown at 60dp square, center-cropped, with a placeholder while it loads.
            if (it != "") {
                Picasso.get().load("https://images.example/image//" + user.photo)
                    .placeholder(R.drawable.ic_inside_no_profile)
                    .resize(60.toPx(), 60.toPx()).centerCrop()
                    .into(findViewById<CircleImageView>(R.id.photoButton))
            }
        }

        findViewById<EditText>(R.id.nameEditText).setText(user.name)
        findViewById<EditText>(R.id.surnameEditText).setText(user.surname)
        findViewById<EditText>(R.id.emailEditText).setText(user.email)
        // Shows the stored city name. selectedCity stays null until the selector returns.
        findViewById<EditText>(R.id.cityEditText).setText(user.city)
    }

    /* ******************************************************************************************************************************
     * ***                                                EVENTS                                                                    ***
     * ****************************************************************************************************************************** */

    fun save(view: View) {
        // Email, name and surname must be non-empty. The text is not trimmed, so spaces alone pass
        // this check.
        val email = findViewById<EditText>(R.id.emailEditText).text.toString()
        val name = findViewById<EditText>(R.id.nameEditText).text.toString()
        val surname = findViewById<EditText>(R.id.surnameEditText).text.toString()

        if (email == "" || name == "" || surname == "") {
            this.showMessage(R.string.empty_fields_profile)
            return
        }

        var mustRegisterCity = false

        // A new User is sent that holds only the id and the edited fields, not the cached user
        // object.
        val userToSave = User()
        userToSave.id = UserController.user?.id
        if (userToSave.id != null) {

            // If the stored city (none included) differs from the selected placeId (or nothing
            // was selected), the old city's topic is dropped once the save succeeds and a new
            // subscription is flagged for after it.
            val oldCityId = UserController.user?.cityId
            // Example: stored "A" with "B" selected gives true; stored null with "B" selected
            // gives true; both null gives false.
            if (oldCityId != selectedCity?.placeId) {
                mustRegisterCity = true
            }

            userToSave.name = name
            userToSave.surname = surname
            userToSave.email = email
            // City and cityId come from the selector's City, not from the text in the city field.
            userToSave.city = selectedCity?.name
            userToSave.cityId = selectedCity?.placeId

            selectedImage?.let { image->
                userToSave.photoImage = image
            }

            // The waiting indicator is hidden on each error path. On full success the activity
            // finishes instead.
            this.showWaiting()
            // In these callbacks a String argument is an error message to show, and anything else
            // means success.
            userToSave.save(this, object: Callback {
                override fun onCompletion(arg: Any?) {
                    if (arg is String) {
                        this@EditProfileActivity.hideWaiting()
                        this@EditProfileActivity.showMessage(arg)
                    } else {
                        if (mustRegisterCity) {
                            // The old topic is dropped only after the server has accepted the
                            // save.
                            oldCityId?.let { FirebaseMessaging.getInstance().unsubscribeFromTopic("city-$it") }
                        }
                        // Reloads the user so UserController.user holds the saved values. The new
                        // cityId is read from this refreshed user.
                        UserController.me(this@EditProfileActivity, object: Callback {
                            override fun onCompletion(arg: Any?) {
                                if (arg is String) {
                                    this@EditProfileActivity.hideWaiting()
                                    this@EditProfileActivity.showMessage(arg)
                                } else {
                                    // A first-time city is subscribed here too.
                                    UserController.user?.cityId?.let{ cityId->
                                        if (mustRegisterCity) {
                                            FirebaseMessaging.getInstance().subscribeToTopic("city-$cityId")
                                        }
                                    }
                                    // Closes only after the refresh succeeds. On either failure
                                    // the screen stays open with the entered values.
                                    this@EditProfileActivity.finish()
                                }

                            }
                        })
                    }
                }
            })
        }
    }

    fun showPasswordForm(view: View) {
        // Both fields are cleared each time the form opens, so earlier input does not carry over.
        findViewById<EditText>(R.id.passwordEditText).setText("")
        findViewById<EditText>(R.id.confirmPasswordEditText).setText("")

        findViewById<ConstraintLayout>(R.id.passwordWrapperLayout).visibility = View.VISIBLE
    }

    /**
     * The default null lets the save callback call this without a view.
     */
    fun hidePasswordForm(view: View? = null) {
        findViewById<ConstraintLayout>(R.id.passwordWrapperLayout).visibility = View.GONE
        this.hideKeyboard()
    }

    fun changePassword(view: View) {
        val password = findViewById<EditText>(R.id.passwordEditText).text.toString()
        val confirmPassword = findViewById<EditText>(R.id.confirmPasswordEditText).text.toString()

        if (password == "") {
            this.showMessage(R.string.empty_passwords)
            return
        }

        if (password != confirmPassword) {
            this.showMessage(R.string.passwords_dont_match)
            return
        }

        // Only the id and the new password are sent. The other profile fields are left out.
        val userToSave = User()
        userToSave.id = UserController.user?.id
        if (userToSave.id != null) {
            userToSave.password = password
            this.showWaiting()
            userToSave.save(this, object: Callback {
                override fun onCompletion(arg: Any?) {

                    // The indicator is hidden before the outcome is checked. Success closes only
                    // the password form and keeps the activity open.
                    this@EditProfileActivity.hideWaiting()
                    if (arg is String) {
                        this@EditProfileActivity.showMessage(arg)
                    } else {
                        this@EditProfileActivity.hidePasswordForm()
                    }
                }
            })
        }

    }

    fun changePhoto(view: View) {
        // The popup is anchored to the photo view. The camera and gallery items consume the click
        // by returning true.
        val popup = PopupMenu(this, findViewById<CircleImageView>(R.id.photoButton))
        //inflating menu from xml resource
        popup.menuInflater.inflate(R.menu.media_menu, popup.menu)
        //adding click listener
        popup.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.action_camera -> {
                    tryOpenCamera()
                    true
                }
                R.id.action_gallery -> {
                    tryOpenGallery()
                    true
                }
                else -> false
            }
        }
        popup.show()
    }

    fun showCitySelector(view: View) {
        val intent = Intent(this, CitySelectorActivity::class.java)
        // 1888 must match the city branch in onActivityResult.
        startActivityForResult(intent, 1888)
    }

    /**
     * OPEN GALLERY
     */
    fun tryOpenGallery() {
        // Permissions are checked at runtime only on M and later. When not granted, the request
        // uses code 200, and onRequestPermissionsResult opens the gallery if the user allows it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //Verificamos si nos han concedido el permiso
            val hasPermission = ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.READ_EXTERNAL_STORAGE
            )

            if (hasPermission != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(
                    arrayOf(
                        Manifest.permission.READ_EXTERNAL_STORAGE
                    ), 200
                )
            } else {
                openGallery()
            }

        } else {
            openGallery()
        }
    }

    fun openGallery() {
        // Picks from external images. The result is handled under 1890.
        val galleryIntent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        startActivityForResult(galleryIntent, 1890)
    }

    /**
     * OPEN CAMERA
     */
    private fun tryOpenCamera() {
        // Same pattern as the gallery, with the CAMERA permission and request code 100.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //Verificamos si nos han concedido el permiso
            val hasPermission = ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.CAMERA
            )

            if (hasPermission != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(arrayOf(Manifest.permission.CAMERA), 100)
            } else {
                openCamera()
            }

        } else {
            openCamera()
        }
    }

    fun openCamera() {
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

        // A new temp file is made on each call. Its Uri is stored before launch because the 1889
        // branch reads the photo from it.
        imageUri = getUri(createTmpFileForPic(this), this)
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri)

        // These flags let the camera app write the photo to the Uri.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)

        startActivityForResult(intent, 1889)
    }

    /**
     * Permission
     */
    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>,
        grantResults: IntArray
    ) {
        // Only the first grant result is checked, since each request asks for a single permission.
        // An empty array, as from a cancelled request, counts as denied.
        when (requestCode) {
            100 -> if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openCamera()
            } else {
                Toast.makeText(this, "Required permission is disable.", Toast.LENGTH_SHORT).show()
            }

            200 -> if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openGallery()
            } else {
                Toast.makeText(this, "Required permission is disable.", Toast.LENGTH_SHORT).show()
            }

            else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

}
