/*
 * A function object that ignores its argument and always returns null.
 */
package cn.valrorio.book.pages.book.contract.setting.send

internal object NullSettingSendItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
