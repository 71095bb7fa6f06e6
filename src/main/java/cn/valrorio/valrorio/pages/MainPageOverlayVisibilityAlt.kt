/*
 * Builds a callback that hands every visibility flag to updateVisible.
 */
package cn.valrorio.valrorio.pages

internal fun mainPageOverlayVisibilityAlt(
    moreOverlayController: MoreOverlayController
): (Boolean) -> Unit = { visible ->
    moreOverlayController.updateVisible(visible)
}
