/*
 * Builds the list of grade ranges and their colors, choosing one of two schemes by activity type.
 * Grades are signed fractions, negative for descents. Each list runs from the most negative range
 * to the most positive, and the outermost ranges end at ±1,000,000. Colors come from app
 * resources, and the near-flat band is transparent.
 */
package com.pelnerix.footpath.utils

import android.content.Context
import android.graphics.Color
import androidx.annotation.ColorInt
import com.pelnerix.footpath.R
import com.pelnerix.footpath.models.ActivityType

/**
 * Ranges are closed, so a grade exactly on a shared edge such as -0.25 lies in two neighbouring
 * entries.
 */
data class ColorGrade(val grades: ClosedFloatingPointRange<Float>, @ColorInt val color: Int) {
  companion object {
    @JvmStatic
    fun createColorGradesForActivity(
      activityType: ActivityType,
      context: Context
    ): List<ColorGrade> {
      // Ski touring, downhill skiing and snowboarding get a descent-focused scheme, and every
      // other activity gets the general one.
      return if (activityType in listOf(
          ActivityType.SkiTouring,
          ActivityType.DownhillSkiing,
          ActivityType.Snowboarding
        )
      ) {
        // Descents are split into four steepness colors. Grades within ±0.06 are transparent, and
        // every climb above 0.06 shares one uphill color.
        listOf(
          ColorGrade(
            grades = -1_000_000F..-0.70F,
            color = context.resources.getColor(R.color.colorGradeWinterDownhillExpert, null)
          ),
          ColorGrade(
            grades = -0.70F..-0.40F,
            color = context.resources.getColor(R.color.colorGradeWinterDownhillAdvanced, null)
          ),
          ColorGrade(
            grades = -0.40F..-0.25F,
            color = context.resources.getColor(R.color.colorGradeWinterDownhillIntermediate, null)
          ),
          ColorGrade(
            grades = -0.25F..-0.06F,
            color = context.resources.getColor(R.color.colorGradeWinterDownhillNovice, null)
          ),
          ColorGrade(
            grades = -0.06F..0.06F,
            color = Color.TRANSPARENT
          ),
          ColorGrade(
            grades = 0.06F..1_000_000F,
            color = context.resources.getColor(R.color.colorGradeWinterUphill, null)
          )
        )
      } else {
        // Steep descents and steep climbs reuse the same strenuous colors. The band from -0.16 to
        // 0.03 is transparent, and climbs from 0.03 up are split into four bands; for example, a
        // 0.10 grade gets the moderate color.
        listOf(
          ColorGrade(
            grades = -1_000_000F..-0.25F,
            color = context.resources.getColor(R.color.colorGradeVeryStrenuous, null)
          ),
          ColorGrade(
            grades = -0.25F..-0.16F,
            color = context.resources.getColor(R.color.colorGradeStrenuous, null)
          ),
          ColorGrade(
            grades = -0.16F..0.03F,
            color = Color.TRANSPARENT
          ),
          ColorGrade(
            grades = 0.03F..0.07F,
            color = context.resources.getColor(R.color.colorGradeMild, null)
          ),
          ColorGrade(
            grades = 0.07F..0.16F,
            color = context.resources.getColor(R.color.colorGradeModerate, null)
          ),
          ColorGrade(
            grades = 0.16F..0.25F,
            color = context.resources.getColor(R.color.colorGradeStrenuous, null)
          ),
          ColorGrade(
            grades = 0.25F..1_000_000F,
            color = context.resources.getColor(R.color.colorGradeVeryStrenuous, null)
          )
        )
      }
    }
  }
}
