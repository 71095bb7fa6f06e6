/*
 * Initializes the alarm service at once, with the show option disabled.
 */
package cn.valrorio.book.pages.home

import cn.valrorio.book.services.AlarmRefreshOptions
import cn.valrorio.book.services.alarmService

suspend fun initAlarmNoRefresh() {

	// 立即初始化闹钟
	alarmService.initAlarm(AlarmRefreshOptions(show = false))
}
