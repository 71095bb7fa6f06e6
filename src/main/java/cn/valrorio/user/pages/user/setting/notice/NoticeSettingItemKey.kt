/*
 * Maps a list index to the key of items[index]; out-of-range indices throw.
 */
package cn.valrorio.user.pages.user.setting.notice

internal class NoticeSettingItemKey(
    private val key: (NoticeSettingItem) -> Any,
    private val items: List<NoticeSettingItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
