package com.pelnerix.footpath.routes

import com.afollestad.materialcab.attached.AttachedCab
import com.afollestad.materialcab.backgroundColor
import com.afollestad.materialcab.slideDown
import com.afollestad.materialcab.subtitleColor
import com.afollestad.materialcab.title
import com.afollestad.materialcab.titleColor
import com.pelnerix.footpath.R

/**
 * Styles the action bar for a route selection and wires its create, selection and destroy
 * callbacks. Each callback gets this configurer so it can reach the fragment.
 */
class RouteListSheetConfigurer(val fragment: RouteListFragment) : (AttachedCab) -> Unit {
    override fun invoke(cab: AttachedCab) {
        with(cab) {
            title(literal = RouteListFragment.getViewModel(fragment).getRouteIds())
            menu(RouteListFragment.getViewModel(fragment).getSelectionTitle())
            titleColor(res = R.color.colorOnSecondary)
            subtitleColor(res = R.color.colorOnSecondary)
            backgroundColor(res = R.color.secondaryColor)
            onCreate(ActionModeCallback(this@RouteListSheetConfigurer))
            onSelection(RouteListMenuListener(this@RouteListSheetConfigurer))
            onDestroy(RouteListRefreshAction(this@RouteListSheetConfigurer))
            slideDown()
        }
    }
}
