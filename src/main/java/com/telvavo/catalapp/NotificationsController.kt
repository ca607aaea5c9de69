/*
 * Tells the server, with a PUT request, to mark all of the user's notifications as read.
 */
package com.telvavo.catalapp

import android.content.Context

object NotificationsController {

    fun markAllAsRead(context: Context) {
        WebServiceController.requestData(context,"notifications/all_read", WebServiceController.HTTPMethod.PUT)
    }
}
