/*
 * Zero-argument callback that passes its fixed contact to onTogglePermission, so a row can take a
 * plain click handler.
 */
package cn.valrorio.book.pages.book.adjust_price.permission

internal class ToggleContactAction(
    private val onTogglePermission: (AdjustPricePermissionContact) -> Unit,
    private val item: AdjustPricePermissionContact
) : () -> Unit {
    override fun invoke() {
        onTogglePermission(item)
    }
}
