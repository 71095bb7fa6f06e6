/*
 * Turns an index into the key function's result for the contact there.
 */
package cn.valrorio.discover.pages.discover.car_maintain.permission

internal class MaintainPermissionItemKey(
    private val key: (Any) -> Any,
    private val items: List<MaintainPermissionContact>,
) : (Int) -> Any {

    override fun invoke(index: Int): Any = key(items[index])
}
