/*
 * Provides a lambda that ignores its argument and always returns null.
 */
package cn.valrorio.book.pages.book.car.share.share

val ShareItemNullKey: (Any?) -> Any? = 
{ null
}
