/*
 * Styles the route list's contextual action bar with the view model's selection title and menu. It
 * then wires the bar's create, item-selection and destroy callbacks to helpers, passing each of
 * them this configurer so they can reach the fragment.
 */
package com.pelnerix.footpath.routes

import com.afollestad.materialcab.attached.AttachedCab
import com.pelnerix.footpath.R

class RouteListSheetConfigurer(val fragment: RouteListFragment) : (AttachedCab) -> Unit {
    override fun invoke(cab: AttachedCab) {
        with(cab) {
            title(literal = fragment.viewModel.selectionTitle)
            menu(fragment.viewModel.contextMenu)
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
