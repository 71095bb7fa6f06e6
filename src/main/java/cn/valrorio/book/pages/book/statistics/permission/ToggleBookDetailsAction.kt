/*
 * Zero-argument callback that binds one row's contact to the shared onToggleBookDetails handler.
 */
package cn.valrorio.book.pages.book.statistics.permission

private class ToggleBookDetailsAction(
    private val onToggleBookDetails: (StatisticsPermissionContact) -> Unit,
    private val item: StatisticsPermissionContact
) : () -> Unit {
    override fun invoke() {
        onToggleBookDetails(item)
    }
}
