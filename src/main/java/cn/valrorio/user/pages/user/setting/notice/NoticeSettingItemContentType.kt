/*
 * Turns a per-item content-type function into an index-based one by looking up items[index].
 */
package cn.valrorio.user.pages.user.setting.notice

internal class NoticeSettingItemContentType(
    private val contentType: (NoticeSettingItem) -> Any?,
    private val items: List<NoticeSettingItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
