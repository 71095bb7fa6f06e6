/*
 * Suspending callable that forwards each call to state.refresh.
 */
package cn.valrorio.shop.pages.shop.popularize.statistics.preview.details

private class RefreshAction(
    private val state: PreviewDetailsState,
) {
    suspend operator fun invoke() {
        state.refresh()
    }
}
