/*
 * Checks the two image screens and the generated view bindings under Robolectric. The disclaimer
 * test sends synthetic multi-pointer MotionEvents to the image through the touch and pinch
 * helpers, then reads the image matrix to check scale and translation. The expected matrix is
 * worked out from the view size, with the image treated as 120 by 180. Pinches and drags run in
 * sequence, so each step starts from the matrix the previous step left behind.
 */
package com.calriza.app

import android.graphics.Matrix
import android.os.Looper
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.MotionEvent
import android.widget.Button
import android.widget.ImageView
import com.calriza.app.databinding.ActivityDisclaimerBinding
import com.calriza.app.databinding.ActivityMainBinding
import com.calriza.app.databinding.ActivityNativeAuthBinding
import com.calriza.app.databinding.ActivityPrivacyPolicyBinding
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    @Test
    fun privacyPolicyShowsItsImageAndBackFinishes() {
        val activity = Robolectric.buildActivity(PrivacyPolicyActivity::class.java).setup().get()
        val image = activity.findViewById<ImageView>(R.id.privacyPolicyImage)
        // createdFromResId shows that the ImageView shows the privacypolicy drawable.
        assertEquals(R.drawable.privacypolicy, shadowOf(image.drawable).createdFromResId)
        activity.findViewById<Button>(R.id.privacyPolicyBackBtn).performClick()
        assertTrue(activity.isFinishing)
    }

    /**
     * The nine values are read in Matrix order, so MSCALE_X and MTRANS_X index into them directly.
     */
    private fun ImageView.matrixValues() = FloatArray(9).also { imageMatrix.getValues(it) }

    /**
     * Pointer ids are 0 to n-1 in argument order. All pointers share one timestamp, so each event
     * stands alone.
     */
    private fun ImageView.touch(action: Int, vararg points: Pair<Float, Float>) {
        val now = SystemClock.uptimeMillis()
        val props = Array(points.size) { MotionEvent.PointerProperties().apply { id = it } }
        val coords = Array(points.size) { MotionEvent.PointerCoords().apply { x = points[it].first; y = points[it].second } }
        dispatchTouchEvent(MotionEvent.obtain(now, now, action, points.size, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0))
    }

    /**
     * Spreads are half-distances from the centre. With 5..1000, the moves step 5, 25, and so on up
     * to 985, and the lift uses the last value, 1000. With 1000 downTo 5, the moves run 1000, 980
     * and so on down to 20, and the lift uses 5.
     */
    private fun ImageView.pinch(cx: Float, cy: Float, spreads: IntProgression) {
        val pointerShift = MotionEvent.ACTION_POINTER_INDEX_SHIFT
        touch(MotionEvent.ACTION_DOWN, cx - spreads.first to cy)
        touch(MotionEvent.ACTION_POINTER_DOWN or (1 shl pointerShift), cx - spreads.first to cy, cx + spreads.first to cy)
        for (spread in spreads step 20) touch(MotionEvent.ACTION_MOVE, cx - spread to cy, cx + spread to cy)
        touch(MotionEvent.ACTION_POINTER_UP or (1 shl pointerShift), cx - spreads.last to cy, cx + spreads.last to cy)
        touch(MotionEvent.ACTION_UP, cx - spreads.last to cy)
    }

    @Test
    fun disclaimerFitsZoomsBetweenOneAndFiveTimesAndPansInBounds() {
        val activity = Robolectric.buildActivity(DisclaimerActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val image = activity.findViewById<ImageView>(R.id.disclaimerImage)
        val (w, h) = image.width.toFloat() to image.height.toFloat()
        // The fitted scale is the smaller of the two ratios, so the whole image fits and is
        // centred along the other axis.
        val fit = minOf(w / 120f, h / 180f)
        assertEquals(fit, image.matrixValues()[Matrix.MSCALE_X], 0.001f)
        assertEquals((w - 120f * fit) / 2f, image.matrixValues()[Matrix.MTRANS_X], 0.5f)

        // Pinch far apart: the zoom stops at five times the fitted size.
        val (cx, cy) = w / 2 to h / 2
        // Spreading to a half-distance of 1000 would scale far more than five times, so the final
        // scale shows the upper clamp.
        image.pinch(cx, cy, 5..1000)
        assertEquals(fit * 5f, image.matrixValues()[Matrix.MSCALE_X], 0.001f)

        // A long drag to the right stops where the image's left edge meets the view's.
        image.touch(MotionEvent.ACTION_DOWN, 10f to cy)
        image.touch(MotionEvent.ACTION_MOVE, 10f + 5000f to cy + 5000f)
        assertEquals(0f, image.matrixValues()[Matrix.MTRANS_X], 0.001f)
        assertEquals(0f, image.matrixValues()[Matrix.MTRANS_Y], 0.001f)
        // Dragging the other way clamps at the view size minus the image size scaled five times,
        // along each axis.
        image.touch(MotionEvent.ACTION_MOVE, -5000f to -5000f)
        assertEquals(w - 120f * fit * 5f, image.matrixValues()[Matrix.MTRANS_X], 0.001f)
        assertEquals(h - 180f * fit * 5f, image.matrixValues()[Matrix.MTRANS_Y], 0.001f)

        // The first finger of a pinch lifts and the other drags on: the image follows that finger
        // alone, not the distance from where the pinch began.
        val panStart = image.matrixValues()[Matrix.MTRANS_X]
        image.touch(MotionEvent.ACTION_DOWN, cx - 100f to cy)
        val secondDown = MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT)
        image.touch(secondDown, cx - 100f to cy, cx + 100f to cy)
        for (spread in 120..300 step 20) image.touch(MotionEvent.ACTION_MOVE, cx - spread to cy, cx + spread to cy)
        // The index bits are left out, so pointer 0 lifts and the finger at cx+300 stays down. Its
        // 10-pixel move must shift the image by exactly 10.
        image.touch(MotionEvent.ACTION_POINTER_UP, cx - 300f to cy, cx + 300f to cy)
        image.touch(MotionEvent.ACTION_MOVE, cx + 310f to cy)
        image.touch(MotionEvent.ACTION_UP, cx + 310f to cy)
        assertEquals(panStart + 10f, image.matrixValues()[Matrix.MTRANS_X], 0.001f)

        // Pinch shut: the zoom stops at the fitted size, centred again.
        image.pinch(cx, cy, 1000 downTo 5)
        assertEquals(fit, image.matrixValues()[Matrix.MSCALE_X], 0.001f)
        assertEquals((w - 120f * fit) / 2f, image.matrixValues()[Matrix.MTRANS_X], 0.5f)

        activity.findViewById<Button>(R.id.disclaimerBackBtn).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun bindingsInflateTheirLayouts() {
        // Each binding is inflated without an activity, and its view properties carry the matching
        // ids.
        val inflater = LayoutInflater.from(RuntimeEnvironment.getApplication())
        assertEquals(R.id.disclaimerImage, ActivityDisclaimerBinding.inflate(inflater).disclaimerImage.id)
        assertEquals(R.id.privacyPolicyImage, ActivityPrivacyPolicyBinding.inflate(inflater).privacyPolicyImage.id)
        assertEquals(R.id.webView, ActivityMainBinding.inflate(inflater).webView.id)
        val auth = ActivityNativeAuthBinding.inflate(inflater)
        assertEquals(R.id.verifyOtpBtn, auth.verifyOtpBtn.id)
        assertEquals(R.id.tmLoaderStatusText, auth.tmLoaderStatusText.id)
    }
}
