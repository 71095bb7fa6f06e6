/*
 * Turns a per-contact content-type function into an index-based lookup over items.
 */
package cn.valrorio.discover.pages.discover.car_maintain.permission

internal class MaintainPermissionItemContentType(
    private val contentType: (MaintainPermissionContact) -> Any?,
    private val items: List<MaintainPermissionContact>,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? = contentType(items[index])
}
