/*
 * A key function that ignores its item and always returns null.
 */
package cn.valrorio.finance.pages.bookset.add.summary.edit

object DefaultItemKey : (Any?) -> Any? {
  override fun invoke(item: Any?): Any? = null
}
