/*
 * Waits one second, then calls onBack; if the coroutine is cancelled during the wait, onBack never
 * runs.
 */
package cn.valrorio.discover.pages.discover.vin_filter

import kotlinx.coroutines.delay

internal class VinFilterScreenShowBackAlert(
    private val onBack: () -> Unit,
) {
    suspend operator fun invoke() {
        delay(1000)
        onBack()
    }
}
