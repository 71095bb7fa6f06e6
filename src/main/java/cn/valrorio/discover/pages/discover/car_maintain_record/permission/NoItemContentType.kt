/*
 * Content-type function that ignores its argument and always returns null.
 */
package cn.valrorio.discover.pages.discover.car_maintain_record.permission

object NoItemContentType : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
