package com.telvavo.catalapp

import android.location.Location

/**
 * Receives each fix the controller delivers, including a cached last-known location.
 */
interface LocationControllerDelegate {
    fun locationUpdated(location: Location)
}
