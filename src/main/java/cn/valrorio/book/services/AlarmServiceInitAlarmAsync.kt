/*
 * Suspends for the given delay, skipped when it is zero or negative, then runs initAlarm with the
 * options.
 */
package cn.valrorio.book.services

import kotlinx.coroutines.delay

internal suspend fun AlarmService.initAlarmAsync(delayMillis: Long, options: AlarmRefreshOptions) {
    if (delayMillis > 0) {
        delay(delayMillis)
    }
    this.initAlarm(options)
}
