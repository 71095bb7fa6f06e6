/*
 * Supplies a (Any?) -> Any? lambda that ignores its argument and always returns null.
 */
package cn.valrorio.book.pages.book.car.carport

private object NullItemKey : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        return null
    }
}
