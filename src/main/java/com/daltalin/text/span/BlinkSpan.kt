package com.daltalin.text.span

import android.animation.ValueAnimator
import android.graphics.Color
import android.text.TextPaint
import android.view.animation.LinearInterpolator
import com.daltalin.text.Spannable
import com.daltalin.text.Spanned
import unnamed.FlaggedSpanBase
import unnamed.LayoutContext
import unnamed.getRenderingEngine
import unnamed.sharedData

public class BlinkSpan : FlaggedSpanBase(), AppearanceSpan {
    /**
     * Every BlinkSpan equals every other, and the constant toString keeps hash codes equal.
     */
    override fun equals(other: Any?): Boolean {
        return other is BlinkSpan
    }

    override fun hashCode(): Int {
        return toString().hashCode()
    }

    override fun toString(): String {
        return "Blink"
    }

    /**
     * Only Spannable text blinks, since the state lives in its shared data.
     */
    override fun applyAppearance(context: LayoutContext, text: Spanned, paint: TextPaint) {
        if (text is Spannable) {
            // One animator per text, kept in its shared data; a new one once it stopped with the
            // text's engine
            if ((text.sharedData().getValue(ANIMATOR_KEY) as ValueAnimator?)?.isStarted != true) {
                // Value runs 0 to 100 over 1000 ms and restarts forever, so about 750 ms shown,
                // 250 ms hidden.
                val valueAnimator = ValueAnimator.ofInt(0, 100)
                valueAnimator.duration = 1000
                valueAnimator.interpolator = LinearInterpolator()
                valueAnimator.repeatCount = ValueAnimator.INFINITE
                valueAnimator.repeatMode = ValueAnimator.RESTART
                valueAnimator.addUpdateListener(BlinkUpdateListener(text))
                valueAnimator.start()
                text.sharedData().putValue(ANIMATOR_KEY, valueAnimator)
            }

            // Null (before the first update) and true both leave the paint alone; only false hides
            // the text.
            when (text.sharedData().getValue(VISIBLE_KEY) as Boolean?) {
                false -> {
                    paint.color = Color.TRANSPARENT
                }
                else -> {}
            }
        }
    }

    private class BlinkUpdateListener(private val spannable: Spannable) : ValueAnimator.AnimatorUpdateListener {
        override fun onAnimationUpdate(animation: ValueAnimator) {
            val animatedValue = animation.animatedValue as Int
            // Visible for the first three quarters of each cycle
            spannable.sharedData().putValue(VISIBLE_KEY, animatedValue < 75)
            // Redraws so the new visibility shows; with no rendering engine the text is no longer
            // shown, so the blink stops until it is drawn again.
            getRenderingEngine(spannable)?.invalidate() ?: animation.cancel()
        }

    }

    companion object {
        private const val VISIBLE_KEY = "com.daltalin.text.key.BLINK_VISIBLE"
        private const val ANIMATOR_KEY = "com.daltalin.text.key.BLINK_ANIMATOR"
    }

}
