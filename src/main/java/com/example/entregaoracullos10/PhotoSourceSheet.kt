/*
 * Builds and shows a modal bottom sheet offering two ways to add a photo: the camera or the
 * gallery. The whole view tree is built in code rather than from layout XML. show stacks a drag
 * handle, a title, a subtitle and two cards from optionCard in a vertical column, then gives that
 * column to a BottomSheetDialog. Each card dismisses the sheet before running the caller's
 * callback, so callers never close it themselves. Every size passes through dp.
 */
package com.example.entregaoracullos10

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.card.MaterialCardView

object PhotoSourceSheet {

    /**
     * A new dialog is built on each call and nothing is kept between calls, so each call shows an
     * independent sheet.
     */
    fun show(context: Context, onCamera: () -> Unit, onGallery: () -> Unit) {
        val sheet = BottomSheetDialog(context)
        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(context, 24), dp(context, 12), dp(context, 24), dp(context, 28))
            background = GradientDrawable().apply {
                setColor(Color.WHITE)
                // Pairs of x/y radii run top-left, top-right, bottom-right, bottom-left, so only
                // the top corners are rounded and the bottom edge sits flush with the screen.
                cornerRadii = floatArrayOf(
                    dp(context, 24).toFloat(),
                    dp(context, 24).toFloat(),
                    dp(context, 24).toFloat(),
                    dp(context, 24).toFloat(),
                    0f, 0f, 0f, 0f
                )
            }
        }

        // A 36×5 dp rounded pill that serves as the drag handle; it is centred and has 20 dp of
        // space below it.
        root.addView(View(context).apply {
            background = GradientDrawable().apply {
                setColor(Color.rgb(218, 222, 228))
                cornerRadius = dp(context, 3).toFloat()
            }
        }, LinearLayout.LayoutParams(dp(context, 36), dp(context, 5)).apply {
            gravity = Gravity.CENTER_HORIZONTAL
            bottomMargin = dp(context, 20)
        })

        root.addView(TextView(context).apply {
            text = "Adicionar foto"
            setTextColor(Color.rgb(35, 45, 60))
            textSize = 20f
            setTypeface(typeface, Typeface.BOLD)
        })

        root.addView(TextView(context).apply {
            text = "Escolha como deseja adicionar o comprovante."
            setTextColor(Color.rgb(102, 112, 133))
            textSize = 14f
            setPadding(0, dp(context, 5), 0, dp(context, 12))
        })

        root.addView(
            optionCard(
                context,
                R.drawable.ic_photo_camera,
                R.color.colorPrimaryDark,
                "Tirar foto",
                "Abrir a câmera do aparelho",
                0xFFFFF4E5.toInt()
            ) {
                // Dismissing first means the camera or gallery screen the callback opens does not
                // return to a sheet that is still showing.
                sheet.dismiss()
                onCamera()
            },
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dp(context, 76)
            ).apply { bottomMargin = dp(context, 10) }
        )

        root.addView(
            optionCard(
                context,
                R.drawable.ic_photo_gallery,
                R.color.colorAccent,
                "Escolher da galeria",
                "Selecionar uma imagem existente",
                0xFFEAF7F6.toInt()
            ) {
                sheet.dismiss()
                onGallery()
            },
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dp(context, 76)
            )
        )

        sheet.setContentView(root)
        // The listener runs after the dialog has attached its own container, so the container can
        // only be looked up here; a null lookup simply skips both steps.
        sheet.setOnShowListener {
            val bottomSheet = sheet.findViewById<View>(com.google.android.material.R.id.design_bottom_sheet)
            // Making the Material container transparent lets the white root's rounded top corners
            // show instead of the container's square background.
            bottomSheet?.setBackgroundColor(Color.TRANSPARENT)
            // Forcing the expanded state shows both cards at once without the user dragging the
            // sheet up.
            bottomSheet?.let { view ->
                BottomSheetBehavior.from(view).state = BottomSheetBehavior.STATE_EXPANDED
            }
        }
        sheet.show()
    }

    /**
     * iconTint is a color resource id, resolved through ContextCompat, while iconBackground is an
     * already-resolved ARGB color int; swapping the two would fail or show the wrong color.
     */
    private fun optionCard(
        context: Context,
        icon: Int,
        iconTint: Int,
        title: String,
        subtitle: String,
        iconBackground: Int,
        onClick: () -> Unit
    ): MaterialCardView {
        return MaterialCardView(context).apply {
            radius = dp(context, 16).toFloat()
            cardElevation = 0f
            strokeWidth = dp(context, 1)
            setStrokeColor(Color.rgb(229, 231, 235))
            setCardBackgroundColor(Color.WHITE)
            isClickable = true
            isFocusable = true
            // The card's whole area is the touch target; its inner views have no listeners of
            // their own.
            setOnClickListener { onClick() }
            addView(LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(context, 14), 0, dp(context, 14), 0)
                addView(ImageView(context).apply {
                    setImageResource(icon)
                    imageTintList = ContextCompat.getColorStateList(context, iconTint)
                    background = GradientDrawable().apply {
                        setColor(iconBackground)
                        shape = GradientDrawable.OVAL
                    }
                    setPadding(dp(context, 12), dp(context, 12), dp(context, 12), dp(context, 12))
                    contentDescription = null
                }, LinearLayout.LayoutParams(dp(context, 48), dp(context, 48)).apply {
                    marginEnd = dp(context, 14)
                })
                addView(LinearLayout(context).apply {
                    orientation = LinearLayout.VERTICAL
                    addView(TextView(context).apply {
                        text = title
                        setTextColor(Color.rgb(35, 45, 60))
                        textSize = 16f
                        setTypeface(typeface, Typeface.BOLD)
                    })
                    addView(TextView(context).apply {
                        text = subtitle
                        setTextColor(Color.rgb(102, 112, 133))
                        textSize = 13f
                        setPadding(0, dp(context, 3), 0, 0)
                    })
                }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            })
        }
    }

    /**
     * The product is truncated, not rounded; at a density of 2.75, dp(24) is 66 px but dp(3) is 8
     * px rather than 8.25.
     */
    private fun dp(context: Context, value: Int): Int =
        (value * context.resources.displayMetrics.density).toInt()
}
