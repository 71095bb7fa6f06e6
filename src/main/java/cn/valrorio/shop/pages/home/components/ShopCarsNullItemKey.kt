/*
 * Key function that returns null for any value it receives.
 */
package cn.valrorio.shop.pages.home.components

internal object ShopCarsNullItemKey : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? = null
}
