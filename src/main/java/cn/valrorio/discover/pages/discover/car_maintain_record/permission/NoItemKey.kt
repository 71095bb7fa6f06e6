/*
 * Key function that ignores its argument and returns null for every item.
 */
package cn.valrorio.discover.pages.discover.car_maintain_record.permission

object NoItemKey : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
