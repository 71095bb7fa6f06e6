/*
 * Builds a callback forwarding each visibility change to the more overlay controller.
 */
package cn.valrorio.valrorio.pages

internal fun mainPageOverlayVisibility(
    moreOverlayController: MoreOverlayController
): (Boolean) -> Unit = { visible ->
    moreOverlayController.updateVisible(visible)
}
