/*
 * Shows an image through one shared Matrix, starting fitted and centered, then lets the user pinch
 * to zoom between 1x and 5x and drag to pan while zoomed. onCreate installs the matrix and touch
 * handling, then posts the initial fit. Pinches and drags both edit imageMatrixState, clamp it so
 * no gap opens at an edge, and push it back to the view.
 */
package com.calriza.app

import android.graphics.Matrix
import android.os.Bundle
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.widget.Button
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity

class DisclaimerActivity : AppCompatActivity() {

    private lateinit var disclaimerImage: ImageView

    private lateinit var scaleDetector: ScaleGestureDetector
    private val imageMatrixState = Matrix()
    /**
     * Zoom relative to the fitted size, not the matrix's absolute scale; 1 means fitted.
     */
    private var zoomScale = 1f
    private var lastTouchX = 0f
    private var lastTouchY = 0f

    companion object {
        private const val MIN_ZOOM = 1f
        private const val MAX_ZOOM = 5f
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_disclaimer)

        disclaimerImage = findViewById(R.id.disclaimerImage)
        disclaimerImage.scaleType = ImageView.ScaleType.MATRIX
        disclaimerImage.imageMatrix = imageMatrixState

        setupZoomGestures()
        // Posted because the view has no size yet during onCreate, and resetToFitCenter returns
        // early on a zero width or height.
        disclaimerImage.post { resetToFitCenter() }

        val backButton = findViewById<Button>(R.id.disclaimerBackBtn)
        backButton.setOnClickListener { finish() }
    }

    private fun setupZoomGestures() {
        scaleDetector = ScaleGestureDetector(this, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
            override fun onScale(detector: ScaleGestureDetector): Boolean {
                val previousScale = zoomScale
                // Clamping before scaling means the matrix only gets the ratio actually allowed:
                // at 4.5 with a factor of 1.5, zoomScale becomes 5 and the matrix scales by 5/4.5,
                // about 1.11.
                zoomScale = (zoomScale * detector.scaleFactor).coerceIn(MIN_ZOOM, MAX_ZOOM)
                val appliedScaleFactor = zoomScale / previousScale

                imageMatrixState.postScale(appliedScaleFactor, appliedScaleFactor, detector.focusX, detector.focusY)
                // Reaching the minimum snaps back to the exact fitted, centered matrix, dropping
                // any offset left by the pinch focus.
                if (zoomScale == MIN_ZOOM) {
                    resetToFitCenter()
                } else {
                    clampTranslationToBounds()
                }
                disclaimerImage.imageMatrix = imageMatrixState
                return true
            }
        })

        // Every event goes to the scale detector first, so isInProgress is current when the move
        // branch checks it.
        disclaimerImage.setOnTouchListener { _, event ->
            scaleDetector.onTouchEvent(event)
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    lastTouchX = event.x
                    lastTouchY = event.y
                }
                MotionEvent.ACTION_MOVE -> {
                    // No panning during a pinch or at fitted zoom, but the last position still
                    // updates so the next drag starts without a jump.
                    if (!scaleDetector.isInProgress && zoomScale > MIN_ZOOM) {
                        val dx = event.x - lastTouchX
                        val dy = event.y - lastTouchY
                        imageMatrixState.postTranslate(dx, dy)
                        clampTranslationToBounds()
                        disclaimerImage.imageMatrix = imageMatrixState
                    }
                    lastTouchX = event.x
                    lastTouchY = event.y
                }
                MotionEvent.ACTION_POINTER_DOWN, MotionEvent.ACTION_POINTER_UP -> {
                    // Later events read index 0, which may now be another finger.
                    val index = if (event.actionMasked == MotionEvent.ACTION_POINTER_UP && event.actionIndex == 0) 1 else 0
                    lastTouchX = event.getX(index)
                    lastTouchY = event.getY(index)
                }
            }
            // Returning true keeps the whole gesture coming to this listener.
            true
        }
    }

    private fun resetToFitCenter() {
        val drawable = disclaimerImage.drawable ?: return
        val viewWidth = disclaimerImage.width.toFloat()
        val viewHeight = disclaimerImage.height.toFloat()
        if (viewWidth <= 0f || viewHeight <= 0f) return

        val drawableWidth = drawable.intrinsicWidth.toFloat()
        val drawableHeight = drawable.intrinsicHeight.toFloat()
        if (drawableWidth <= 0f || drawableHeight <= 0f) return

        // Uniform fit: a 1000x2000 image in a 500x800 view gives min(0.5, 0.4) = 0.4, drawn at
        // 400x800 with dx = 50 and dy = 0.
        val scale = minOf(viewWidth / drawableWidth, viewHeight / drawableHeight)
        val dx = (viewWidth - (drawableWidth * scale)) / 2f
        val dy = (viewHeight - (drawableHeight * scale)) / 2f

        imageMatrixState.reset()
        imageMatrixState.postScale(scale, scale)
        imageMatrixState.postTranslate(dx, dy)
        zoomScale = MIN_ZOOM
        disclaimerImage.imageMatrix = imageMatrixState
    }

    /**
     * Shifts the matrix so that, on each axis, an image larger than the view covers it edge to
     * edge and a smaller one stays centered.
     */
    private fun clampTranslationToBounds() {
        val drawable = disclaimerImage.drawable ?: return
        val viewWidth = disclaimerImage.width.toFloat()
        val viewHeight = disclaimerImage.height.toFloat()
        if (viewWidth <= 0f || viewHeight <= 0f) return

        val values = FloatArray(9)
        imageMatrixState.getValues(values)

        val scaleX = values[Matrix.MSCALE_X]
        val scaleY = values[Matrix.MSCALE_Y]
        val transX = values[Matrix.MTRANS_X]
        val transY = values[Matrix.MTRANS_Y]

        val drawableWidth = drawable.intrinsicWidth.toFloat()
        val drawableHeight = drawable.intrinsicHeight.toFloat()
        val scaledWidth = drawableWidth * scaleX
        val scaledHeight = drawableHeight * scaleY

        // If the image is wider than the view, the translation must stay within [view - scaled,
        // 0]. Otherwise both bounds equal the centering offset, which pins it. Example: scaled
        // 1500 in a 500 view gives [-1000, 0].
        val minTransX = if (scaledWidth > viewWidth) viewWidth - scaledWidth else (viewWidth - scaledWidth) / 2f
        val maxTransX = if (scaledWidth > viewWidth) 0f else (viewWidth - scaledWidth) / 2f
        val minTransY = if (scaledHeight > viewHeight) viewHeight - scaledHeight else (viewHeight - scaledHeight) / 2f
        val maxTransY = if (scaledHeight > viewHeight) 0f else (viewHeight - scaledHeight) / 2f

        // Moves back only by the overshoot: transX = 50 with a max of 0 gives dx = -50.
        val dx = when {
            transX < minTransX -> minTransX - transX
            transX > maxTransX -> maxTransX - transX
            else -> 0f
        }
        val dy = when {
            transY < minTransY -> minTransY - transY
            transY > maxTransY -> maxTransY - transY
            else -> 0f
        }
        imageMatrixState.postTranslate(dx, dy)
    }
}
