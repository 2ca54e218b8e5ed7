/*
 * Builds the app's styled views in code: cards, text and rounded pill labels. Sizes are given in
 * dp and colors as resource ids resolved through ContextCompat. pill builds on text, and every
 * size passes through dp, so the look scales with screen density.
 */
package com.example.entregaoracullos10

import android.content.Context
import android.view.Gravity
import android.widget.TextView
import com.google.android.material.card.MaterialCardView

object DriverDesignSystem {
    fun dp(context: Context, value: Int): Int {
        // Truncates rather than rounds: 18 dp at density 2.75 gives 49.5, which is stored as 49.
        return (value * context.resources.displayMetrics.density).toInt()
    }

    fun card(
        context: Context,
        collection: Boolean = false
    ): MaterialCardView {
        return MaterialCardView(context).apply {
            radius = dp(context, 18).toFloat()
            cardElevation = dp(context, 1).toFloat()
            strokeWidth = dp(context, 1)
            // With collection set, the border and the fill both use dsInfoSoft, so the stroke
            // merges into the background.
            strokeColor = color(
                context,
                if (collection) R.color.dsInfoSoft else R.color.dsBorder
            )
            setCardBackgroundColor(
                color(
                    context,
                    if (collection) R.color.dsInfoSoft else R.color.dsSurface
                )
            )
            useCompatPadding = false
        }
    }

    fun text(
        context: Context,
        value: CharSequence,
        sizeSp: Float,
        colorRes: Int,
        bold: Boolean = false
    ): TextView {
        return TextView(context).apply {
            text = value
            setTextColor(color(context, colorRes))
            textSize = sizeSp
            // Passing the current typeface keeps its font family and only adds bold.
            if (bold) setTypeface(typeface, android.graphics.Typeface.BOLD)
        }
    }

    fun pill(
        context: Context,
        label: String,
        foreground: Int,
        background: Int
    ): TextView {
        return text(context, label, 11f, foreground, bold = true).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(context, 10), dp(context, 6), dp(context, 10), dp(context, 6))
            val pillBackground = android.graphics.drawable.GradientDrawable().apply {
                setColor(color(context, background))
                cornerRadius = dp(context, 30).toFloat()
            }
            // Inside apply, the background parameter shadows the view property, so this. is needed
            // to assign the drawable to the view.
            this.background = pillBackground
        }
    }

    fun color(context: Context, colorRes: Int): Int {
        return androidx.core.content.ContextCompat.getColor(context, colorRes)
    }
}
