/*
 * Singleton no-argument callback that only calls toStock.
 */
package cn.valrorio.book.pages.home.components

private object ToStockAction : () -> Unit {
    override fun invoke() {
        toStock()
    }
}
