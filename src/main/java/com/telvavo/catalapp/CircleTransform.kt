/*
 * Cuts a centred square from the source and paints it through a shader as a filled circle on a new
 * ARGB bitmap, then strokes the border on top. For a 300×200 source, size is 200, the crop starts
 * at x=50, y=0, and the radius is 100. The key holds the border width and colour, so Picasso
 * caches each style separately.
 */
package com.telvavo.catalapp

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Shader
import com.squareup.picasso.Transformation
import kotlin.math.min

/**
 * Picasso transformation: crops the image to a centred circle and draws a border around it.
 */
class CircleTransform(private val borderPx: Int, private val borderColor: Int) : Transformation {

    override fun transform(source: Bitmap): Bitmap {
        val size = min(source.width, source.height)
        val square = Bitmap.createBitmap(source, (source.width - size) / 2, (source.height - size) / 2, size, size)
        if (square != source) source.recycle()

        val output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)
        val radius = size / 2f

        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.shader = BitmapShader(square, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        canvas.drawCircle(radius, radius, radius, paint)

        val border = Paint(Paint.ANTI_ALIAS_FLAG)
        border.style = Paint.Style.STROKE
        border.color = borderColor
        border.strokeWidth = borderPx.toFloat()
        // A stroke is centred on its path, so shrinking the radius by half the width keeps the
        // whole border inside the bitmap.
        canvas.drawCircle(radius, radius, radius - borderPx / 2f, border)

        square.recycle()
        return output
    }

    override fun key(): String = "circle(border=$borderPx,color=$borderColor)"
}
