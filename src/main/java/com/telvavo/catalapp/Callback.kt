package com.telvavo.catalapp

/**
 * Completion handler used across the app. What arg holds depends on the call: a
 * WebServiceController.WebServiceResponse, a loaded object, a message String or null.
 */
interface Callback {
    fun onCompletion(arg: Any?)
}
