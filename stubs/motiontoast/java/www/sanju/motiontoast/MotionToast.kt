// Stand-in for the MotionToast library (not served by any registry reached here): only the members
// the app calls. A colour toast shows the title and the message, in the style's colour and the given
// font, at the given gravity, for the given duration.
package www.sanju.motiontoast

import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

object MotionToast {
    const val GRAVITY_BOTTOM = 80
    const val LONG_DURATION = 5000L

    fun createColorToast(
        context: Activity,
        title: String,
        message: String,
        style: MotionToastStyle,
        position: Int,
        duration: Long,
        font: Typeface?
    ) {
        val density = context.resources.displayMetrics.density
        val pad = (14 * density).toInt()
        val body = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
            background = GradientDrawable().apply {
                setColor(style.color)
                cornerRadius = 12 * density
            }
            listOf(title to Typeface.BOLD, message to Typeface.NORMAL).forEach { (text, weight) ->
                addView(TextView(context).apply {
                    this.text = text
                    setTextColor(Color.WHITE)
                    textSize = if (weight == Typeface.BOLD) 16f else 14f
                    setTypeface(font, weight)
                })
            }
        }
        @Suppress("DEPRECATION")
        Toast(context).apply {
            view = body
            setGravity(position, 0, (48 * density).toInt())
            this.duration = if (duration >= 3500L) Toast.LENGTH_LONG else Toast.LENGTH_SHORT
        }.show()
    }
}
