/*
 * Turns a per-item key function into one that takes a list index.
 */
package cn.valrorio.discover.pages.discover.car_maintain.permission

class ItemKeyByIndex14(
    private val key: Function1<Any?, Any?>,
    private val items: List<*>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        // An index outside the range of items makes the lookup throw.
        return key(items[index])
    }
}
