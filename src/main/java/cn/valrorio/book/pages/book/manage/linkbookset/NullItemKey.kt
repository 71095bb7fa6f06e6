/*
 * Key function that ignores its argument and returns null for every input.
 */
package cn.valrorio.book.pages.book.manage.linkbookset

private val NullItemKey: (Any) -> Any? = { _: Any -> null }
