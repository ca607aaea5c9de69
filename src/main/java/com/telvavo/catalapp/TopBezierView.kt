/*
 * Fills the top of the view with a red horizontal gradient whose lower edge is an S-shaped curve.
 * draw rebuilds the shader and the path from the current width on every pass. The curve's vertical
 * offsets are fixed pixel values that do not depend on the view's height.
 */
package com.telvavo.catalapp

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Shader
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.view.View

class TopBezierView
@JvmOverloads constructor(context: Context, attrs: AttributeSet? = null)
    : View(context, attrs) {

    val paint = Paint()

    init {
        paint.isDither = true // Enable paint dithering to smooth gradient changes.
        paint.style = Paint.Style.FILL
    }

    override fun draw(canvas: Canvas?) {
        super.draw(canvas)

        canvas?.let {
            val h = this.height.toFloat() // entire view
            // Used only as the y of a horizontal gradient, so its value does not change the
            // colours drawn.
            val lineHt = h / 2f // line height, which is the gradient height

            // Define the linear gradient
            val start = 0f
            val end = width.toFloat()
            // Runs from dark_red at x=0 to light_red at the right edge. CLAMP keeps the end
            // colours beyond those points.
            paint.shader = LinearGradient(start, lineHt, end, lineHt,
                    ContextCompat.getColor(context, R.color.dark_red),
                    ContextCompat.getColor(context, R.color.light_red),
                    Shader.TileMode.CLAMP
            )

            // Draw the curve
            val half = end / 2f // center
            val quarter = half / 2f

            val path = Path()
            path.moveTo(0f, 0f) // topLeft
            path.lineTo(0f, 67.5f)

            // For a view 1080 px wide, half is 540 and quarter is 270. The edge drops from y=67.5
            // at the left, passes through (540, 135) and flattens at y=202.5 at the right edge
            // before the path returns to the top.
            path.cubicTo(0f, 67.5f, quarter, 67.5f, half, 135f)
            path.cubicTo(half + quarter, 202.5f, end, 202.5f,
                    end, 202.5f)
            path.lineTo(end, 0f) // top right
            path.lineTo(0f, 0f)  // top left
            path.close()

            it.drawPath(path, paint)
        }
    }
}
