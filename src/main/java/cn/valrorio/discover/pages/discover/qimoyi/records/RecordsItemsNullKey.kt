/*
 * A key function that returns null for every item it is given.
 */
package cn.valrorio.discover.pages.discover.qimoyi.records

object RecordsItemsNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
