/*
 * Stacks a label above a value text in a vertical LinearLayout, styled from the kiosk
 * configuration of the hosting BaseKioskActivity. Both child views exist only when the context is
 * a BaseKioskActivity; in any other context both stay null and every setter does nothing. The
 * label uses medium styling, and the value uses small styling at 80% opacity.
 */
package com.evdarix.mlks.core.ui.form

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.evdarix.mlks.core.BaseKioskActivity
import kotlin.math.roundToInt

class KSLabeledText : LinearLayout {
    constructor(ctx: Context) : this(ctx, null)

    constructor(ctx: Context, attrs: AttributeSet?) : this(ctx, attrs, 0)

    constructor(ctx: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(ctx, attrs, defStyleAttr) {

        // Both branches assign these locals so that the private vals can each be set exactly once
        // at the end of the constructor.
        var textView: TextView?
        var labelView: TextView?

        if (ctx is BaseKioskActivity) {
            val config = ctx.getKioskConfig()

            orientation = VERTICAL
            // Transparent divider, 1dp high, between label and text
            dividerDrawable = object : ColorDrawable(0) {
                // The divider height is converted to pixels: a density of 2.75 gives 2.75, which
                // rounds to 3 px.
                override fun getIntrinsicHeight(): Int =
                    (1 * ctx.resources.displayMetrics.density).roundToInt()
            }

            setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE)

            val labelParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

            labelView = TextView(ctx).apply {
                textSize = config.getMediumTextSize()
                setTextColor(config.getMediumTextColor())
                typeface = config.getMediumTypeface(ctx)
                layoutParams = labelParams
                this@KSLabeledText.addView(this)
            }

            val textParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            // Only the value text is centred; the label keeps default gravity until
            // setLabelCentered is called.
            textParams.gravity = Gravity.CENTER_HORIZONTAL

            textView = TextView(ctx).apply {
                textSize = config.getSmallTextSize(ctx)
                setTextColor(config.getSmallTextColor())
                typeface = config.getButtonTypeface(ctx)
                this.alpha = 0.8f
                layoutParams = textParams
                this@KSLabeledText.addView(this)
            }
        } else {
            labelView = null
            textView = null
        }

        this.labelView = labelView
        this.textView = textView
    }

    private val labelView: TextView?
    private val textView: TextView?

    fun setLabel(text: String?) {
        labelView?.text = text
    }

    fun setLabel(resId: Int) {
        labelView?.setText(resId)
    }

    fun setText(text: String?) {
        textView?.text = text
    }

    fun setText(resId: Int) {
        textView?.setText(resId)
    }

    /**
     * This has an effect only when the label exists, because its params are the
     * LinearLayout.LayoutParams set in the constructor.
     */
    fun setLabelCentered(centered: Boolean) {
        ((labelView?.layoutParams) as? LinearLayout.LayoutParams)?.gravity = if (centered) Gravity.CENTER_HORIZONTAL else Gravity.NO_GRAVITY
    }
}
