package com.telvavo.catalapp

import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.provider.MediaStore
import android.support.media.ExifInterface
import android.support.v4.content.FileProvider
import android.util.Base64
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import kotlin.math.max

/**
 * A new random identifier, e.g. for the device id that WebServiceController stores.
 */
fun uniqueId(): String = UUID.randomUUID().toString()

// JSON: a missing key and an explicit null both give null.

fun JSONObject.optIntOrNull(name: String): Int? = if (isNull(name)) null else optInt(name)

@JvmName("optIntOrNullOf")
fun optIntOrNull(json: JSONObject, name: String): Int? = json.optIntOrNull(name)

fun JSONObject.optStringOrNull(name: String): String? = if (isNull(name)) null else optString(name)

@JvmName("optStringOrNullOf")
fun optStringOrNull(json: JSONObject, name: String): String? = json.optStringOrNull(name)

fun optDoubleOrNull(json: JSONObject, name: String): Double? = if (json.isNull(name)) null else json.optDouble(name)

fun JSONObject.optBooleanOrNull(name: String): Boolean? = if (isNull(name)) null else optBoolean(name)

/**
 * The string resource with that name, e.g. an error key sent by the web service; the name itself
 * when there is none.
 */
fun Context.getStringResourceByName(name: String): String {
    val id = resources.getIdentifier(name, "string", packageName)
    return if (id != 0) getString(id) else name
}

@JvmName("getStringResourceByNameOf")
fun getStringResourceByName(context: Context, name: String): String = context.getStringResourceByName(name)

/**
 * Dates come from the web service as "yyyy-MM-dd HH:mm:ss", in UTC when utc is true and in the
 * device's zone otherwise.
 */
fun dateFromWebService(date: String, utc: Boolean): Date? {
    val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
    if (utc) format.timeZone = TimeZone.getTimeZone("UTC")
    return try {
        format.parse(date)
    } catch (e: ParseException) {
        null
    }
}

fun toBitmap(base64: String): Bitmap? {
    val bytes = Base64.decode(base64, Base64.DEFAULT)
    return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
}

fun Bitmap.toBase64(): String {
    val stream = ByteArrayOutputStream()
    compress(Bitmap.CompressFormat.JPEG, 85, stream)
    return Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP)
}

fun Int.toPx(): Int = (this * Resources.getSystem().displayMetrics.density).toInt()

@JvmName("toPxOf")
fun toPx(dp: Int): Int = dp.toPx()

/**
 * Scales the bitmap so that its longest side is maxSide pixels.
 */
fun Bitmap.resize(maxSide: Float): Bitmap {
    val scale = maxSide / max(width, height)
    return Bitmap.createScaledBitmap(this, max(1, (width * scale).toInt()), max(1, (height * scale).toInt()), true)
}

@JvmName("resizeOf")
fun resize(bitmap: Bitmap, maxSide: Float): Bitmap = bitmap.resize(maxSide)

/**
 * The photo behind uri, turned upright as its EXIF orientation says.
 */
fun getRotatedPhoto(uri: Uri, context: Context): Bitmap? {
    val bitmap = context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) } ?: return null
    val orientation = context.contentResolver.openInputStream(uri)?.use {
        ExifInterface(it).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
    }
    val degrees = when (orientation) {
        ExifInterface.ORIENTATION_ROTATE_90 -> 90f
        ExifInterface.ORIENTATION_ROTATE_180 -> 180f
        ExifInterface.ORIENTATION_ROTATE_270 -> 270f
        else -> return bitmap
    }
    val matrix = Matrix()
    matrix.postRotate(degrees)
    return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
}

/**
 * A picked image read from the file path that the media store gives for it, upright and resized
 * like the camera's; null when the store has no path for it.
 */
fun getPathFromCameraData(data: Intent?, context: Context): Bitmap? {
    val uri = data?.data ?: return null
    val column = MediaStore.Images.Media.DATA
    val path = context.contentResolver.query(uri, arrayOf(column), null, null, null)?.use { cursor ->
        if (cursor.moveToFirst()) cursor.getString(cursor.getColumnIndexOrThrow(column)) else null
    } ?: return null
    return getRotatedPhoto(Uri.fromFile(File(path)), context)?.resize(400f)
}

fun getBitmapFromUri(context: Context, data: Intent?): Bitmap? {
    val uri = data?.data ?: return null
    return MediaStore.Images.Media.getBitmap(context.contentResolver, uri)
}

fun createTmpFileForPic(context: Context): File {
    val directory = File(context.cacheDir, "pictures")
    directory.mkdirs()
    return File.createTempFile("pic", ".jpg", directory)
}

/**
 * A content Uri for file, shared through GenericFileProvider (see provider_paths).
 */
fun getUri(file: File, context: Context): Uri =
    FileProvider.getUriForFile(context, BuildConfig.APPLICATION_ID + ".provider", file)
