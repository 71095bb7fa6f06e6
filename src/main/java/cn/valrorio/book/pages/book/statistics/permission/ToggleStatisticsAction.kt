/*
 * Zero-argument callback that binds one row's contact to the shared onToggleStatistics handler.
 */
package cn.valrorio.book.pages.book.statistics.permission

private class ToggleStatisticsAction(
    private val onToggleStatistics: (StatisticsPermissionContact) -> Unit,
    private val item: StatisticsPermissionContact
) : () -> Unit {
    override fun invoke() {
        onToggleStatistics(item)
    }
}
