package com.telvavo.catalapp

/**
 * A city picked in CitySelectorActivity; travels as Gson JSON under the "city" extra.
 */
class City(var name: String? = null, var placeId: String? = null)
