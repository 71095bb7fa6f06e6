/*
 * Wraps navigation and the three menu state holders into a no-argument callback for the upload
 * action, forwarding them by name to onUploadPosterClick on each call.
 */
package cn.valrorio.shop.pages.shop.popularize.poster.poster

import androidx.compose.runtime.MutableIntState

internal class UploadPosterClickAction(
    private val onNavigate: (String, Map<String, Any?>) -> Unit,
    private val menuRequestSerial: MutableIntState,
    private val menuCategoryIndex: MutableIntState,
    private val menuPosterIndex: MutableIntState
) : () -> Unit {
    override fun invoke() {
        onUploadPosterClick(
            onNavigate = onNavigate,
            menuRequestSerial = menuRequestSerial,
            menuCategoryIndex = menuCategoryIndex,
            menuPosterIndex = menuPosterIndex
        )
    }
}
