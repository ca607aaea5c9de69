/*
 * Runs the sign-in screen, where users log in with email and password, Google or Facebook, or
 * slide in a register form, optionally pick a city and a photo, and create an account that is
 * logged in right after it is saved. Every login route ends in UserController.log, whose callback
 * gets a String on failure, which is shown as a message, and otherwise leads to userHasLogged,
 * which sets the result and finishes the screen. The city selector, camera, gallery and Google
 * sign-in report back through onActivityResult by request code, while Facebook results are
 * forwarded to the CallbackManager set up in onCreate. Fields carry state between these steps,
 * such as the camera file URI, the chosen city and photo, and whether the register form is
 * showing.
 */
package com.telvavo.catalapp

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Point
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.support.constraint.ConstraintLayout
import android.support.v4.content.ContextCompat
import android.text.Spannable
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.animation.Animation
import android.view.animation.Transformation
import android.widget.PopupMenu
import android.widget.Toast
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import com.google.gson.Gson
import kotlinx.android.synthetic.main.activity_login.*
import org.json.JSONException
import java.io.IOException

class LoginActivity : BaseActivity() {

    /**
     * Created in onCreate and registered with the Facebook LoginManager; onActivityResult forwards
     * every unmatched request code to it, which is how Facebook login results reach that callback.
     */
    private var callbackManager: CallbackManager? = null
    private var googleSignInClient: GoogleSignInClient? = null
    private var googleSignInOptions: GoogleSignInOptions? = null
    /**
     * Place passed in as JSON by the caller; when it has a placeId, userHasLogged reloads it and
     * hands it back in the activity result.
     */
    private var place: Place? = null
    /**
     * True while the register form is slid in; onBackPressed uses it to close the form instead of
     * leaving the screen.
     */
    private var registerFormVisible: Boolean = false
    /**
     * Set from the city selector's result and read by register; it stays null if the selector
     * returns no city extra.
     */
    private var selectedCity: City? = null
    /**
     * Screen width in pixels, measured in onCreate; it is used both to park the register form off
     * screen and as the distance the slide animations cover.
     */
    private var windowWidth: Int = 0
    private var selectedImage: Bitmap? = null
    /**
     * URI of the temporary file the camera writes to; it is set in openCamera and read back when
     * request 1889 returns, since the photo is taken from this file rather than from the result
     * intent.
     */
    private var imageUri: Uri? = null

    /**
     * Dispatches results by the request codes used in this class: 1888 for the city selector, 1889
     * for the camera, 1890 for the gallery and 1891 for Google sign-in; anything else goes to the
     * Facebook CallbackManager.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)

        when(requestCode) {
            1888 -> {
                if (resultCode == Activity.RESULT_OK) {
                    // Cleared first, so a result without a usable city extra also clears the city
                    // text field.
                    selectedCity = null
                    if (intent != null && intent.hasExtra("city")) {
                        val cityJson = intent.getStringExtra("city")
                        if (cityJson != null) {
                            selectedCity = Gson().fromJson<City>(cityJson, City::class.java)
                        }
                    }
                    cityEditText.setText(selectedCity?.name)
                }
            }
            1889 -> {
                if (resultCode == Activity.RESULT_OK) {
                    // Reads the captured photo from imageUri through getRotatedPhoto, then applies
                    // resize(400f); the shown photo is left unchanged if either step gives null.
                    var image = imageUri?.let { getRotatedPhoto(it, this) }
                    if (image != null) {
                        image = image.resize(400f)
                    }
                    if (image != null) {
                        selectedImage = image
                        photoImageView.setImageBitmap(selectedImage)
                    }
                }
            }
            1890 -> {
                if (resultCode == Activity.RESULT_OK) {
                    // getPathFromCameraData is tried first; only when it yields null does
                    // getBitmapFromUri run, and only that fallback bitmap is resized. An
                    // IOException leaves the current photo unchanged.
                    var bitmap = getPathFromCameraData(intent, this)
                    if (bitmap == null) {
                        try {
                            bitmap = getBitmapFromUri(this, intent)
                            if (bitmap != null) {
                                bitmap = bitmap.resize(400f)
                            }
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }
                    }
                    if (bitmap != null) {
                        selectedImage = bitmap
                        photoImageView.setImageBitmap(selectedImage)
                    }
                }
            }
            1891 -> {
                // Handled whatever the resultCode is; a failed or cancelled sign-in surfaces as an
                // ApiException in handleSignInResult.
                val task = GoogleSignIn.getSignedInAccountFromIntent(intent)
                handleSignInResult(task)
            }
            else -> this.callbackManager?.onActivityResult(requestCode, resultCode, intent)
        }
    }

    override fun onBackPressed() {
        if (registerFormVisible) {
            closeRegisterForm()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Turns the Google account into a login. The waiting indicator is hidden first. getResult
     * throws ApiException when sign-in failed, which is logged and ends the flow, and an account
     * without an id is ignored. A missing email, name or photo URL is sent as an empty string.
     */
    private fun handleSignInResult(completedTask: Task<GoogleSignInAccount>) {
        try {
            hideWaiting()
            val account = completedTask.getResult(ApiException::class.java)
            val id = account?.id
            val name = account?.givenName
            val surname = account?.familyName
            val email = account?.email
            val image = account?.photoUrl?.toString()
            if (id != null) {
                UserController.log(
                    this,
                    id,
                    email ?: "",
                    name ?: "",
                    surname ?: "",
                    image ?: "",
                    object: Callback {
                        // A String result is an error message to show; any other value means the
                        // login went through.
                        override fun onCompletion(arg: Any?) {
                            if (arg is String) {
                                showMessage(arg)
                            } else {
                                userHasLogged()
                            }
                        }
                    })
            }
        } catch (e: ApiException) {
            Log.d("Error", e.localizedMessage)
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        // The caller may pass a Place as JSON under "place"; without it, place stays null and
        // userHasLogged skips reloading it.
        if (intent.hasExtra("place")) {
            val placeJson = intent.getStringExtra("place")
            if (placeJson != null) {
                place = Gson().fromJson<Place>(placeJson, Place::class.java)
            }
        }

        val display = windowManager.defaultDisplay
        val size = Point()
        display.getSize(size)
        windowWidth = size.x

        // The register form starts hidden, off screen to the right
        val registerParams = registerLayout.layoutParams as ConstraintLayout.LayoutParams
        // Setting both the width and the left margin to the screen width puts the form's left edge
        // exactly at the right edge of the screen, so the slide-in animation covers one full
        // screen width.
        registerParams.width = windowWidth
        registerParams.leftMargin = windowWidth
        registerLayout.layoutParams = registerParams


        val noPromo = getString(R.string.no_promo)
        val noPromoLink = getString(R.string.no_promo_link)

        // The clickable span covers the link text's position inside the full sentence; for
        // example, link text found at index 10 with length 9 spans characters 10 to 19, end
        // exclusive.
        val noPromoLinkIndex = noPromo.indexOf(noPromoLink)
        val noPromoLinkLastIndex = noPromoLinkIndex + noPromoLink.length
        val spannableNoPromo = Spannable.Factory.getInstance().newSpannable(noPromo)

        spannableNoPromo.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                showMoreInfo()
            }
        }, noPromoLinkIndex, noPromoLinkLastIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        noPromoTextView.text = spannableNoPromo
        noPromoTextView.movementMethod = LinkMovementMethod.getInstance(); // without LinkMovementMethod, links are not clickable
        privacityTextView.movementMethod = LinkMovementMethod.getInstance(); // without LinkMovementMethod, links are not clickable

        // The Google client is built once here and logWithGoogle relies on it; requesting the
        // email lets handleSignInResult pass it on to the login.
        googleSignInOptions = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestEmail()
            .build()
        googleSignInClient = GoogleSignIn.getClient(this, googleSignInOptions!!)

        callbackManager = CallbackManager.Factory.create()
        val loginManager = LoginManager.getInstance()
        // Facebook flow: on success the user id is checked, then a Graph "me" request fetches
        // profile fields before logging in through UserController. Cancel and error only hide the
        // waiting indicator, and error also shows the exception text.
        loginManager.registerCallback(callbackManager!!, object: FacebookCallback<LoginResult> {
            override fun onSuccess(result: LoginResult?) {
                val userId = result?.accessToken?.userId
                if (userId != null) {
                    val request = GraphRequest.newMeRequest(result.accessToken) {
                        obj, response ->
                        if (response.error == null) {
                            try {
                                // optString falls back to an empty string for any field absent
                                // from the response.
                                val email = obj.optString("email", "")
                                val name = obj.optString("first_name", "")
                                val surname = obj.optString("last_name", "")

                                UserController.log(this@LoginActivity, userId, email, name, surname, object: Callback {
                                    override fun onCompletion(arg: Any?) {
                                        hideWaiting()
                                        if (arg is String) {
                                            showMessage(arg)
                                        } else {
                                            userHasLogged()
                                        }
                                    }
                                })
                            } catch (e: JSONException) {
                                e.printStackTrace()
                                hideWaiting()
                            }
                        } else {
                            // A Graph error is shown with its message, and no login is attempted.
                            hideWaiting()
                            showMessage(response.error!!.errorMessage)
                        }
                    }

                    // We set parameters to the request
                    val parameters = Bundle()
                    // Fields asked of the Graph API for this request.
                    parameters.putString("fields", "id,email")
                    request.parameters = parameters

                    // Execute request
                    request.executeAsync()
                } else {
                    // Without a user id there is nothing to log in with, so a generic error is
                    // shown.
                    showMessage(R.string.error)
                    hideWaiting()
                }
            }

            override fun onCancel() {
                hideWaiting()
            }

            override fun onError(error: FacebookException?) {
                hideWaiting()
                showMessage(error.toString())
            }

        })
    }

    fun showMoreInfo() {
        val intent = Intent(this, MoreInfoActivity::class.java)
        startActivity(intent)
    }

    /**
     * Slides the register form in over 200 ms by shrinking its left margin from windowWidth to 0;
     * with windowWidth 1080 and interpolatedTime 0.5, the margin is 1080 - 540 = 540.
     */
    fun showRegisterForm(view: View) {
        val animation = object: Animation() {
            override fun applyTransformation(interpolatedTime: Float, t: Transformation?) {
                val params = registerLayout.layoutParams as ConstraintLayout.LayoutParams
                params.leftMargin = windowWidth -  (windowWidth * interpolatedTime).toInt()
                registerLayout.layoutParams = params
            }
        }
        animation.duration = 200
        registerLayout.startAnimation(animation)
        // Set when the animation starts rather than when it ends, so a back press during the slide
        // already closes the form.
        registerFormVisible = true
    }

    /**
     * Mirror of showRegisterForm, growing the margin from 0 to windowWidth. The view parameter
     * defaults to null, so onBackPressed can call it as well as a layout click.
     */
    fun closeRegisterForm(view: View? = null) {
        val animation = object: Animation() {
            override fun applyTransformation(interpolatedTime: Float, t: Transformation?) {
                val params = registerLayout.layoutParams as ConstraintLayout.LayoutParams
                params.leftMargin = (windowWidth * interpolatedTime).toInt()
                registerLayout.layoutParams = params
            }
        }
        animation.duration = 200
        registerLayout.startAnimation(animation)
        registerFormVisible = false
    }

    /**
     * Email and password login; the text is sent as typed, without the trimming that register and
     * forgotPassword apply.
     */
    fun log(view: View) {
        val username = emailEditText.text.toString()
        val password = passwordEditText.text.toString()
        this.showWaiting()
        UserController.log(this, username, password, object: Callback {
            override fun onCompletion(arg: Any?) {
                hideWaiting()
                if (arg is String) {
                    showMessage(arg)
                } else {
                    userHasLogged()
                }
            }

        })
    }

    /**
     * The waiting indicator shown here is hidden in handleSignInResult once request 1891 returns.
     */
    fun logWithGoogle(view: View) {
        this.showWaiting()
        val signInIntent = googleSignInClient?.signInIntent
        if (signInIntent != null) {
            startActivityForResult(signInIntent, 1891)
        }
    }

    fun logWithFacebook(view: View) {
        this.showWaiting()
        // Asks for the profile and email permissions; the outcome arrives through onActivityResult
        // and the CallbackManager, which pass it to the callback registered in onCreate.
        LoginManager.getInstance().logInWithReadPermissions(this, listOf("public_profile", "email"))
    }

    /**
     * Registration requires the privacy switch to be on and all four trimmed text fields to be
     * non-empty; otherwise a centered toast explains the problem and nothing is sent.
     */
    fun register(view: View) {
        val acceptedPolicy = privacySwitch.isChecked;
        if (!acceptedPolicy) {
            val message = getString(R.string.must_accept_policy)
            showCenteredToast(message)
        } else {
            val email = registerEmailEditText.text.toString().trim()
            val password = registerPasswordEditText.text.toString().trim()
            val name = nameEditText.text.toString().trim()
            val surname = surnameEditText.text.toString().trim()

            if (email != "" && password != "" && name != "" && surname != "") {
                val user = User()
                user.name = name
                user.surname = surname
                user.email =  email
                user.password = password
                // City and city id stay null when no city was chosen.
                user.city = selectedCity?.name
                user.cityId = selectedCity?.placeId
                // The switch opts out of promotions, so its value is inverted.
                user.promotion = !noPromoSwitch.isChecked
                user.photoImage = selectedImage

                this.showWaiting()
                // After a successful save, the same email and password log the new user in; the
                // waiting indicator stays up across both calls until the login callback hides it.
                user.save(this, object: Callback {
                    override fun onCompletion(arg: Any?) {
                        if (arg is String) {
                            hideWaiting()
                            showMessage(arg)
                        } else {
                            // Login the user.
                            UserController.log(
                                this@LoginActivity,
                                email,
                                password,
                                object : Callback {
                                    override fun onCompletion(arg: Any?) {
                                        hideWaiting()
                                        if (arg is String) {
                                            showMessage(arg)
                                        } else {
                                            userHasLogged()
                                        }
                                    }

                                }
                            )
                        }
                    }
                })

            } else {
                val message = getString(R.string.empty_fields_register)
                showCenteredToast(message)
            }
        }
    }

    /**
     * Reuses the email field of the login form; an empty entry only prompts the user to type one.
     */
    fun forgotPassword(view: View) {
        val email = emailEditText.text.toString().trim()

        if (email != "") {
            this.showWaiting()
            UserController.restorePassword(this, email, object: Callback {
                override fun onCompletion(arg: Any?) {
                    hideWaiting()
                    if (arg is String) {
                        showMessage(arg)
                    } else {
                        showMessage(R.string.restore_email_sent)
                    }
                }
            })
        } else {
            showMessage(R.string.write_email_to_restore_password)
        }
    }

    fun showPrivacyPolicy(view: View) {
        val intent = Intent(this, PrivacyPolicyActivity::class.java)
        startActivity(intent)
    }

    fun showCitySelector(view: View) {
        val intent = Intent(this, CitySelectorActivity::class.java)
        // The result comes back as request 1888 in onActivityResult.
        startActivityForResult(intent, 1888)
    }

    /**
     * Finishes the screen after a login. With a placeId, the place is fetched again and returned
     * as JSON, along with whether the logged user has a city. On a String error only a toast is
     * shown and RESULT_OK is not set. Without a placeId, only the city flag is returned.
     */
    fun userHasLogged() {
        val placeId = this.place?.placeId
        if (placeId != null) {
            val placesController = PlacesController()
            this.showWaiting()
            placesController.get(this, placeId, place!!.id, object: Callback {
                override fun onCompletion(arg: Any?) {
                    hideWaiting()
                    val returnIntent = Intent()
                    if (arg is Place) {
                        returnIntent.putExtra("place", Gson().toJson(arg))
                        returnIntent.putExtra("loggedUserHasCity", UserController.user?.cityId != null)
                        setResult(Activity.RESULT_OK, returnIntent)
                    } else if (arg is String) {
                        // A toast, as a dialog would go with the finishing screen.
                        showCenteredToast(arg)
                    }
                    finish()
                }

            })
        } else {
            val returnIntent = Intent()
            returnIntent.putExtra("loggedUserHasCity", UserController.user?.cityId != null)
            setResult(Activity.RESULT_OK, returnIntent)
            finish()
        }

    }

    fun addPhoto(view: View) {
        // Shows a camera or gallery menu anchored to the photo; each choice checks its permission
        // before opening.
        val popup = PopupMenu(this, photoImageView)
        //inflating menu from xml resource
        popup.menuInflater.inflate(R.menu.media_menu, popup.menu)
        //adding click listener
        popup.setOnMenuItemClickListener(object: PopupMenu.OnMenuItemClickListener {
            override fun onMenuItemClick(item: MenuItem): Boolean {
                when (item.itemId) {
                    R.id.action_camera -> {
                        tryOpenCamera()
                        return true
                    }
                    R.id.action_gallery -> {
                        tryOpenGallery()
                        return true
                    }
                }
                return false
            }
        })
        //displaying the popup
        popup.show()
    }

    fun tryOpenGallery() {
        // Runtime permission checks apply only from Android M onward; older versions open the
        // picker directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // Request code 200 is matched in onRequestPermissionsResult, which opens the
                // gallery if permission is granted.
                requestPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), 200)
            } else {
                openGallery()
            }
        } else {
            openGallery()
        }
    }

    fun openGallery() {
        val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        startActivityForResult(intent, 1890)
    }

    private fun tryOpenCamera() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                // Request code 100 is matched in onRequestPermissionsResult, which opens the
                // camera if permission is granted.
                requestPermissions(arrayOf(Manifest.permission.CAMERA), 100)
            } else {
                openCamera()
            }
        } else {
            openCamera()
        }
    }

    /**
     * The camera writes the full picture to a temporary file whose URI is kept in imageUri, and
     * the grant flags let the camera app read and write that URI. The result comes back as request
     * 1889.
     */
    fun openCamera() {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        val file = createTmpFileForPic(this)
        imageUri = getUri(file, this)
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri)
        takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(takePictureIntent, 1889)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // 100: camera permission, 200: gallery permission
        when(requestCode) {
            100 -> {
                // Only the first grant result is checked, since each request asks for a single
                // permission.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openCamera()
                } else {
                    Toast.makeText(this, "Required permission is disable.", Toast.LENGTH_SHORT).show()
                }
            }
            200 -> {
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
