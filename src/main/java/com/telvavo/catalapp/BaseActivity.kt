/*
 * Gives each screen one set of UI helpers. A single non-cancelable progress dialog sits in a
 * field, so extra showWaiting calls add nothing and one hideWaiting clears it. Messages appear as
 * alert dialogs or as a long toast centred on screen. onDestroy dismisses any waiting dialog
 * before the window goes. A permission result with request code 300 becomes a local broadcast
 * whose action comes from a string resource. Any other code goes to the superclass.
 */
package com.telvavo.catalapp

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.support.v4.app.FragmentActivity
import android.support.v4.content.LocalBroadcastManager
import android.view.Gravity
import android.view.inputmethod.InputMethodManager
import android.widget.Toast

/**
 * Base of every screen: waiting indicator, messages, keyboard and browser helpers, and the answer
 * to the location permission request that LocationController makes.
 */
open class BaseActivity : FragmentActivity() {

    /**
     * Null while nothing is shown. Both showWaiting and hideWaiting rely on this, so repeating
     * either call does no harm.
     */
    private var waitingDialog: ProgressDialog? = null

    fun showWaiting() {
        // A second showWaiting while a dialog is up does nothing, so the dialogs never stack.
        if (waitingDialog == null) {
            waitingDialog = ProgressDialog(this).also {
                it.setCancelable(false)
                it.show()
            }
        }
    }

    fun hideWaiting() {
        waitingDialog?.dismiss()
        // Cleared so that the next showWaiting builds a fresh dialog instead of reusing a
        // dismissed one.
        waitingDialog = null
    }

    fun showMessage(message: String) {
        AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, null).show()
    }

    fun showMessage(message: Int) {
        showMessage(getString(message))
    }

    /**
     * OK runs the listener.
     */
    fun showMessage(message: Int, listener: DialogInterface.OnClickListener) {
        AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).show()
    }

    fun showCenteredToast(message: String) {
        val toast = Toast.makeText(this, message, Toast.LENGTH_LONG)
        toast.setGravity(Gravity.CENTER, 0, 0)
        toast.show()
    }

    fun hideKeyboard() {
        val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // With no focused view, the decor view's token is used, so the call still has a window to
        // act on.
        inputMethodManager.hideSoftInputFromWindow((currentFocus ?: window.decorView).windowToken, 0)
    }

    fun openUrlInBrowser(url: String) {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    override fun onDestroy() {
        // Dismissed before the window is torn down, so no dialog outlives its activity.
        hideWaiting()
        super.onDestroy()
    }

    /**
     * Request 300 comes from LocationController; once granted, the broadcast it waits for makes it
     * ask for the location again.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == 300) {
            // An empty result array counts as not granted, and every requested permission must be
            // granted for the broadcast to go out.
            if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
                LocalBroadcastManager.getInstance(this).sendBroadcast(Intent(getString(R.string.broadcast_location_permission_granted)))
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }
}
