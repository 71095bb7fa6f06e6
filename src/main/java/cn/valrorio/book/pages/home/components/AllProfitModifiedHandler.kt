/*
 * Adapts onAllProfitModified into a no-argument callback bound to one state and book id.
 */
package cn.valrorio.book.pages.home.components

private class AllProfitModifiedHandler(
    private val state: SoldPageState,
    private val bookId: Long
) : () -> Unit {
    override fun invoke() {
        onAllProfitModified(state, bookId)
    }
}
