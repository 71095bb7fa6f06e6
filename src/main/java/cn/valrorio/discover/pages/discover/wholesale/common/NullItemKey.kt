/*
 * Key function that ignores its item and always returns null.
 */
package cn.valrorio.discover.pages.discover.wholesale.common

object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
