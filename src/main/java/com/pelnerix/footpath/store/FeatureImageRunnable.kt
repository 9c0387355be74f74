/*
 * Loads a feature's icon URL into an image view with Glide, scoped to the fragment of the owning
 * view holder, each time the runnable runs.
 */
package com.pelnerix.footpath.store

import android.widget.ImageView
import com.bumptech.glide.Glide
import com.pelnerix.footpath.api.responses.ProductResponse

internal class FeatureImageRunnable(
    private val owner: PurchaseFragment.FeatureViewHolder,
    private val feature: ProductResponse.Feature,
    private val imageView: ImageView
) : Runnable {
    override fun run() {
        with(Glide.with(owner.fragment)) {
            load(feature.iconUrl).into(imageView)
        }
    }
}
