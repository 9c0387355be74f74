/*
 * Draws the text twice per frame to give it an outline. The first pass strokes the glyphs in the
 * outline color, and the second fills them in the fill color on top. Both colors and the stroke
 * width come from styled attributes at construction, and setTextColor changes only the fill color.
 * Between passes the color is swapped by writing TextView's current text color field through
 * reflection when that field exists, or through the superclass setter otherwise. Fill color,
 * outline color and stroke width are saved to and restored from a SavedState parcel.
 */
package com.pelnerix.footpath.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.os.Parcel
import android.os.Parcelable
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import com.pelnerix.footpath.AttrIds
import java.lang.reflect.Field

/**
 * Simple textview subclass that has a stroke outline
 */
class OutlineTextView(context: Context, attrs: AttributeSet?) :
        AppCompatTextView(context, attrs, android.R.attr.textViewStyle) {

    /**
     * Reflective handle to TextView's current text color field. It is null when the field is not
     * found, and that selects the setter path in onDraw.
     */
    private var textColorField: Field? = null
    /**
     * Color for the filled pass, set from the initial text colors and from setTextColor.
     */
    private var fillColor: Int = 0
    private var outlineColor: Int = 0

    init {
        try {
            this.textColorField =
                    TextView::class.java.getDeclaredField("mCurTextColor")
            // Lets setInt write the private field in onDraw.
            this.textColorField!!.isAccessible = true
        }
        catch (e: NoSuchFieldException) {
            this.textColorField = null
        }

        // Default color of the text color list at construction, so a color given in the layout
        // becomes the fill.
        this.fillColor = this.textColors.defaultColor

        val array =
                context.obtainStyledAttributes(attrs, AttrIds.attrIds)
        // index 0: outline color, index 1: outline size
        this.outlineColor = array.getColor(0, 0)
        val borderSize = array.getDimensionPixelSize(1, 0).toFloat()

        // The stroke is centered on each glyph edge and the fill pass covers its inner half, so
        // doubling leaves about borderSize visible outside; for example, borderSize 3 gives width
        // 7, which is 3.5 on each side.
        this.paint.strokeWidth = 2 * borderSize + 1f

        array.recycle()
    }

    override fun onDraw(canvas: Canvas) {
        if (this.textColorField != null) {
            val c = this.outlineColor

            try {
                // Changes the drawing color without calling setTextColor, so fillColor keeps its
                // value.
                this.textColorField!!.setInt(this, c)
            }
            catch (e: IllegalAccessException) {
                //ignore
            }
            catch (e: IllegalArgumentException) {
                //ignore
            }

            this.paint.style = Paint.Style.STROKE
            super.onDraw(canvas)

            val c2 = this.fillColor

            try {
                this.textColorField!!.setInt(this, c2)
            }
            catch (e: IllegalAccessException) {
                //ignore
            }
            catch (e: IllegalArgumentException) {
                //ignore
            }

            this.paint.style = Paint.Style.FILL
        }
        else {
            // Calls the superclass setter so the override does not replace fillColor with the
            // outline color.
            super.setTextColor(this.outlineColor)
            this.paint.style = Paint.Style.STROKE
            super.onDraw(canvas)
            super.setTextColor(this.fillColor)
            this.paint.style = Paint.Style.FILL
        }

        // Fill pass, drawn last so it sits over the stroke.
        super.onDraw(canvas)
    }

    override fun onRestoreInstanceState(state: Parcelable) {
        val ss = state as OutlineTextView.SavedState
        super.onRestoreInstanceState(ss.superState)
        this.fillColor = ss.getFillColor()
        this.outlineColor = ss.getOutlineColor()
        // Stroke width is taken from the saved value rather than recomputed from attributes.
        this.paint.strokeWidth = ss.getStrokeWidth()
    }

    override fun onSaveInstanceState(): Parcelable {

        val superState = super.onSaveInstanceState()
        val ss = OutlineTextView.SavedState(superState)

        ss.setFillColor(this.fillColor)
        ss.setOutlineColor(this.outlineColor)
        ss.setStrokeWidth(this.paint.strokeWidth)

        return ss
    }

    override fun setTextColor(color: Int) {
        this.fillColor = color
        super.setTextColor(color)
    }

    private class SavedState : View.BaseSavedState {

        private var fillColor: Int = 0
        private var outlineColor: Int = 0
        private var strokeWidth: Float = 0.toFloat()

        /**
         * Used when saving, and wraps the parent view's state.
         */
        constructor (parcelable: Parcelable?) : super(parcelable) {}

        /**
         * Reads the fields in the same order writeToParcel writes them: fill, outline, stroke
         * width.
         */
        private constructor (parcel: Parcel) : super(parcel) {
            this.fillColor = parcel.readInt()
            this.outlineColor = parcel.readInt()
            this.strokeWidth = parcel.readFloat()
        }

        fun getOutlineColor(): Int {
            return this.outlineColor
        }

        fun getStrokeWidth(): Float {
            return this.strokeWidth
        }

        fun getFillColor(): Int {
            return this.fillColor
        }

        fun setOutlineColor(color: Int) {
            this.outlineColor = color
        }

        fun setStrokeWidth(sw: Float) {
            this.strokeWidth = sw
        }

        fun setFillColor(color: Int) {
            this.fillColor = color
        }

        override fun writeToParcel(out: Parcel, flags: Int) {
            super.writeToParcel(out, flags)
            out.writeInt(this.fillColor)
            out.writeInt(this.outlineColor)
            out.writeFloat(this.strokeWidth)
        }

        companion object {

            /**
             * Creator the framework uses to rebuild SavedState from a parcel.
             */
            @JvmField val CREATOR: Parcelable.Creator<SavedState> = object : Parcelable.Creator<SavedState> {

                override fun createFromParcel(parcel: Parcel): SavedState {
                    return OutlineTextView.SavedState(parcel)
                }

                override fun newArray(size: Int): Array<SavedState?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }
}
