/*
 * Turns any value into a character sequence through its toString.
 */
package cn.valrorio.book.pages.book.car.customer.customer

private object CacheKeyStringifier : (Any) -> CharSequence {
    override fun invoke(value: Any): CharSequence = value.toString()
}
