/*
 * Binds one index to onPreview, so a click with no argument calls onPreview(index).
 */
package cn.valrorio.shop.pages.shop.car.claim_settlement

internal class PreviewClickAction(
    private val onPreview: (Int) -> Unit,
    private val index: Int,
) : () -> Unit {
    override fun invoke(): Unit = onPreview(index)
}
