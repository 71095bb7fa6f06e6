/*
 * Suspends for three seconds, then calls Uni.hideLoading; if the coroutine is cancelled during the
 * delay, that call never runs.
 */
package cn.valrorio.book.pages.book.car.records

import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.delay

internal suspend fun hideLoadingJob() {
    delay(3000)
    Uni.hideLoading()
}
