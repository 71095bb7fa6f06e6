/*
 * Waits two seconds, then initializes the alarm service with the show option enabled.
 */
package cn.valrorio.book.pages.home

import cn.valrorio.book.services.AlarmRefreshOptions
import cn.valrorio.book.services.alarmService
import kotlinx.coroutines.delay

suspend fun initAlarmWithRefresh() {

	// 延迟 2 秒后再初始化闹钟
	delay(2000)
	alarmService.initAlarm(AlarmRefreshOptions(show = true))
}
