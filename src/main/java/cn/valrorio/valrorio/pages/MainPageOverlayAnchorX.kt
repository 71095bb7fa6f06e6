/*
 * Builds a callback that forwards each reported center x to the overlay anchor.
 */
package cn.valrorio.valrorio.pages

internal fun mainPageOverlayAnchorX(
    moreOverlayController: MoreOverlayController
): (Float) -> Unit = x@{ centerX ->
    moreOverlayController.updateAnchorCenterX(centerX)
}
