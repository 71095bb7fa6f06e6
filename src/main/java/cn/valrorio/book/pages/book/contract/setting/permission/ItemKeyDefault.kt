/*
 * Item function that returns null for any argument it is given.
 */
package cn.valrorio.book.pages.book.contract.setting.permission

private object ItemKeyDefault : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
