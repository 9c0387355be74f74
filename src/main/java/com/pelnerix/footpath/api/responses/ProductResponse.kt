/*
 * Holds the product and subscription offer payload as mutable classes that the Moshi adapters fill
 * in field by field. A lateinit property marks a value the JSON must supply, because reading one
 * that was never assigned throws UninitializedPropertyAccessException; the adapters use this to
 * reject a missing key. Nullable properties start as null and stay null when their key is absent.
 * CTA is reused under Details and Subscription.
 */
package com.pelnerix.footpath.api.responses

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
class ProductResponse {
    lateinit var details: Details
    var singleRoutePass: SingleRoutePass? = null
    lateinit var subscriptions: List<Subscription>
    lateinit var features: List<Feature>

    @JsonClass(generateAdapter = true)
    class Details {
        var terms: String? = null
        var termsTrial: String? = null
        var planSelection: PlanSelection? = null
        var cta: CTA? = null
        var ctaTrial: CTA? = null
    }

    @JsonClass(generateAdapter = true)
    class PlanSelection {
        lateinit var title: String
        var subtitle: String? = null
        var price: String? = null
        var monthlyPrice: String? = null
        var yearlyPrice: String? = null
        var trialPrice: String? = null
        var savings: String? = null
        var disclaimer: String? = null
    }

    @JsonClass(generateAdapter = true)
    class CTA {
        lateinit var title: String
        var subtitle: String? = null
    }

    @JsonClass(generateAdapter = true)
    class Feature {
        lateinit var id: String
        var iconUrl: String? = null
        lateinit var title: String
        lateinit var subtitle: String
    }

    @JsonClass(generateAdapter = true)
    class Subscription {
        lateinit var productId: String
        lateinit var title: String
        lateinit var priceFormat: String
        var badge: String? = null
        var savingsPercent: Int? = null
        var note: String? = null
        var cta: CTA? = null
        var trialCta: CTA? = null
    }

    @JsonClass(generateAdapter = true)
    class SingleRoutePass {
        lateinit var productId: String
        lateinit var title: String
        /**
         * Here cta is plain text, unlike the CTA objects in Details and Subscription.
         */
        var cta: String? = null
        var price: String? = null
        var terms: String? = null
        var trialPrice: String? = null
        var trialTerms: String? = null
    }
}
