/*
 * Builds a callback passing each center x on to updateAnchorCenterX.
 */
package cn.valrorio.valrorio.pages

internal fun mainPageOverlayAnchorXAlt(
    moreOverlayController: MoreOverlayController
): (Float) -> Unit = x@{ centerX ->
    moreOverlayController.updateAnchorCenterX(centerX)
}
