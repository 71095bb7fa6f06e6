package cn.valrorio.finance.pages.bookset.stat.vouchers_book

/**
 * Keeps the selected tab of the vouchers book page.
 */
internal object VouchersBookPageStateCache {
    var activeTabIndex: Int = 0

    /**
     * Resets the tab back to the first one, matching the initial value.
     */
    fun clear() {
        activeTabIndex = 0
    }
}
