/*
 * A key function that returns null for every item, whatever is passed in.
 */
package cn.valrorio.book.pages.book.car.alarm

private object AlarmSelectorNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
