/*
 * Gets the device location once per request and passes it to a LocationControllerDelegate. The
 * constructor registers a local broadcast receiver and calls updateLocation. On API 23+ without
 * permission, updateLocation requests it and stops, and the receiver calls it again when the
 * permission-granted broadcast arrives. Each call arms the _isUpdatingLocation flag and registers
 * a network listener and a GPS listener. setLocation delivers the first fix, disarms the flag and
 * removes every listener. getBounds builds a rectangle around a point from two corners that
 * locationWithBearing computes.
 */
package com.telvavo.catalapp

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v4.content.LocalBroadcastManager

import com.google.android.gms.maps.model.LatLng
import com.google.android.libraries.places.api.model.RectangularBounds

import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

/**
 * Delivers one location per updateLocation call to the delegate. Call destroy when the activity
 * goes away so the receiver and the location listeners are unregistered.
 */
class LocationController(private var _delegate: LocationControllerDelegate, activity: BaseActivity)
{

    /**
     * Stays null until updateLocation gets past the permission check. Once it is set, later calls
     * skip both the check and the lookup of the last known location.
     */
    private var _locationManager: LocationManager? = null
    /**
     * Holds the passive provider's last known fix, then each delivered fix. It is read through
     * getCurrentLocation and stays null until one of these exists.
     */
    private var _currentLocation: Location? = null

    private var broadcastReceiverLocationPermissionGranted: BroadcastReceiver? = null
    //Whether the next received location should be delivered to the delegate.
    private var _isUpdatingLocation = false

    /**
     * Cleared by destroy. While it is null and no manager exists yet, updateLocation registers
     * nothing.
     */
    private var _activity: BaseActivity? = null

    // Listeners registered by updateLocation, all removed once a fix is delivered or at destroy.
    private val _listeners = mutableListOf<LocationListener>()


    /**
     * The receiver is registered before the first updateLocation, so it is already listening when
     * the broadcast follows a permission request.
     */
    init {
        _activity = activity

        broadcastReceiverLocationPermissionGranted = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                updateLocation()
            }
        }
        val filter = IntentFilter().also {
            // The action comes from a string resource, so the sender must broadcast that same
            // action through LocalBroadcastManager.
            it.addAction(activity.getString(R.string.broadcast_location_permission_granted))
        }
        LocalBroadcastManager.getInstance(activity).registerReceiver(broadcastReceiverLocationPermissionGranted!!, filter)

        updateLocation()
    }

    /**
     * removeListeners still works after this, because _locationManager is not cleared, so any
     * pending listeners are unregistered.
     */
    fun destroy() {
        _activity?.let {
            broadcastReceiverLocationPermissionGranted?.let {
                LocalBroadcastManager.getInstance(_activity!!).unregisterReceiver(it)
                broadcastReceiverLocationPermissionGranted = null
            }
        }
        removeListeners()
        _activity = null
    }

    fun getCurrentLocation(): Location? {
        return _currentLocation
    }


    /**
     * Update device location, checking for permissions.
     *
     * Once activity gains permissions it will emit a broadcast so this method can be invoked again
     * and update location
     */
    fun updateLocation() {

        if (_locationManager == null) {
            _activity?.let {
                val fineLocationPermission = ContextCompat.checkSelfPermission(it,
                    Manifest.permission.ACCESS_FINE_LOCATION)
                val coarseLocationPermission = ContextCompat.checkSelfPermission(it,
                    Manifest.permission.ACCESS_COARSE_LOCATION)

                // Both fine and coarse permission must be granted. If either is missing on API
                // 23+, the request is made and this call returns without listening; below API 23
                // execution continues.
                if (fineLocationPermission == PackageManager.PERMISSION_GRANTED && coarseLocationPermission == PackageManager.PERMISSION_GRANTED) {
                    //Ok! We have permission.
                } else {
                    //No permission :(
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        it.requestPermissions(arrayOf<String>(Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION), 300)
                        return
                    }
                }

                _locationManager = it.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
                // A cached passive fix is delivered at once. Because the flag is re-armed just
                // below, the delegate then also gets the first fresh network or GPS fix.
                _currentLocation = _locationManager?.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER)

                _currentLocation?.let {
                    _isUpdatingLocation = true
                    setLocation(it)
                }
            }
        }

        // Re-arms delivery on every call, so the next fix from either listener reaches the
        // delegate. Repeated calls before a fix add more listeners, and all of them are removed
        // together at that fix.
        _isUpdatingLocation = true

        //Now start listening for network updates
        _locationManager?.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
            0, 0f,
            object: LocationListener {
                // The 0 ms and 0 m thresholds ask for every update, but only the first one while
                // the flag is armed gets through setLocation.
                override fun onLocationChanged(location: Location) {
                    setLocation(location)
                }

                override fun onStatusChanged(provider: String, status: Int,
                                             extras: Bundle) {

                }

                override fun onProviderEnabled(provider: String) {

                }

                override fun onProviderDisabled(provider: String) {

                }
            }.also { _listeners.add(it) })

        //Now start listening for GPS updates
        _locationManager?.requestLocationUpdates(LocationManager.GPS_PROVIDER,
            0, 0f,
            object: LocationListener {
                // The GPS listener races the network listener. Whichever reports first is
                // delivered, and both are then removed.
                override fun onLocationChanged(location: Location) {
                    setLocation(location)
                }

                override fun onStatusChanged(provider: String, status: Int,
                                             extras: Bundle) {

                }

                override fun onProviderEnabled(provider: String) {

                }

                override fun onProviderDisabled(provider: String) {

                }
            }.also { _listeners.add(it) })
    }

    //Determine max and min coordinates based on distance and bearing.
    fun getBounds(location: LatLng, distance: Double): RectangularBounds {
        // Both corners lie `distance` meters away along the diagonals (45° and 225°), so each
        // half-side of the box is about distance × 0.707. For example, 1000 m puts the corners
        // about 707 m north and 707 m east, and the same distance south and west.
        val northEast = locationWithBearing(45.0, distance, location)
        val southWest = locationWithBearing(180.0+45.0, distance, location)
        return  RectangularBounds.newInstance(southWest, northEast)
    }

    /**
     * Applies the spherical destination-point formula: it converts degrees to radians, moves
     * distanceMeters along the bearing and converts back. For example, from (0, 0) with bearing 45
     * and 1000 m, distanceRadians ≈ 1.569e-4, and both the latitude and the longitude come out at
     * about 0.00636°.
     */
    private fun locationWithBearing(bearing: Double, distanceMeters: Double, origin: LatLng) : LatLng {
        val distanceRadians = distanceMeters / 6372797.6
        val bearingRadians = bearing * Math.PI / 180
        val fromLatRadians = origin.latitude * Math.PI / 180
        val fromLngRadians = origin.longitude * Math.PI / 180

        val toLatRadians = asin(sin(fromLatRadians) * cos(distanceRadians) + cos(fromLatRadians)
                * sin(distanceRadians) * cos(bearingRadians))
        var toLngRadians = fromLngRadians + atan2(sin(bearingRadians)
                * sin(distanceRadians) * cos(fromLatRadians),
            cos(distanceRadians) - sin(fromLatRadians) * sin(toLatRadians))

        return LatLng(toLatRadians * 180 / Math.PI, toLngRadians * 180 / Math.PI)
    }

    /**
     * Clears the list after unregistering, so the next updateLocation starts with only its own
     * listeners.
     */
    private fun removeListeners() {
        _listeners.forEach { _locationManager?.removeUpdates(it) }
        _listeners.clear()
    }

    private fun setLocation(location: Location) {
        // The flag check inside the lock means each armed request reaches the delegate once, even
        // when both providers report.
        synchronized(this) {
            if (_isUpdatingLocation) {
                // Unregisters both providers' listeners, so neither keeps running after this fix.
                removeListeners()
                _currentLocation = location
                _delegate.locationUpdated(location)
                _isUpdatingLocation = false
            }
        }
    }
}
