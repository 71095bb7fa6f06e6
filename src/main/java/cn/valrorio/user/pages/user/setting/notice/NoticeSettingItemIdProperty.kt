/*
 * Exposes NoticeSettingItem::id as a reference that also works as an (item) -> String function.
 */
package cn.valrorio.user.pages.user.setting.notice

import kotlin.reflect.KProperty1

internal val NoticeSettingItemIdProperty: KProperty1<NoticeSettingItem, String> = NoticeSettingItem::id
