/*
 * An empty subclass of FileProvider that adds no behaviour of its own.
 */
package com.telvavo.catalapp

import android.support.v4.content.FileProvider

class GenericFileProvider : FileProvider() {
}
