/*
 * Turns a Compose InteractionSource's press interactions into a Boolean state that stays true for
 * at least a minimum time, so a very quick tap still shows as pressed. A produceState coroutine
 * tracks overlapping presses in a set. When the last press is released, it either clears the state
 * at once or schedules a delayed clear.
 */
package cn.valrorio.book.pages.book.car.create.components

import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.produceState
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
internal fun InteractionSource.collectIsPressedWithQuickTapAsState(
    minimumPressDurationMillis: Long = 0L
): State<Boolean> {
    // A negative minimum is treated as zero, so a release clears the state immediately.
    val minimumDuration = minimumPressDurationMillis.coerceAtLeast(0L)
    // Keyed on the source and the duration, so a change to either restarts collection with fresh
    // local state.
    return produceState(
        initialValue = false,
        key1 = this,
        key2 = minimumDuration
    ) {
        val activePresses = mutableSetOf<PressInteraction.Press>()
        // Set only when the first of several overlapping presses begins, so the measured time
        // covers the whole pressed stretch.
        var pressStartedAtNanos = 0L
        var pendingReleaseJob: Job? = null

        interactions.collect { interaction ->
            when (interaction) {
                is PressInteraction.Press -> {
                    // A new press cancels any clear scheduled by an earlier quick tap, so the
                    // state stays true.
                    pendingReleaseJob?.cancel()
                    pendingReleaseJob = null
                    if (activePresses.isEmpty()) {
                        pressStartedAtNanos = System.nanoTime()
                    }
                    activePresses.add(interaction)
                    value = true
                }
                is PressInteraction.Release -> {
                    activePresses.remove(interaction.press)
                    if (activePresses.isEmpty()) {
                        // Example: with a 150 ms minimum, a 40 ms press leaves 110 ms of delay,
                        // while a 200 ms press gives 0 and clears at once.
                        val pressedDurationMillis =
                            (System.nanoTime() - pressStartedAtNanos).coerceAtLeast(0L) / 1_000_000L
                        // Keep the pressed state visible until the minimum duration has elapsed
                        val remainingMillis =
                            (minimumDuration - pressedDurationMillis).coerceAtLeast(0L)
                        pendingReleaseJob?.cancel()
                        if (remainingMillis == 0L) {
                            value = false
                        } else {
                            pendingReleaseJob = launch {
                                delay(remainingMillis)
                                // Rechecked because a press may have arrived while the delay was
                                // running.
                                if (activePresses.isEmpty()) {
                                    value = false
                                }
                                pendingReleaseJob = null
                            }
                        }
                    }
                }
                is PressInteraction.Cancel -> {
                    // A cancel ignores the minimum duration and clears the state as soon as no
                    // presses remain.
                    activePresses.remove(interaction.press)
                    if (activePresses.isEmpty()) {
                        pendingReleaseJob?.cancel()
                        pendingReleaseJob = null
                        value = false
                    }
                }
            }
        }
    }
}

/**
 * Parameter form of the extension above, given its own JVM name to avoid a signature clash.
 */
@Composable
@JvmName("collectIsPressedWithQuickTapAsStateOf")
internal fun collectIsPressedWithQuickTapAsState(
    interactionSource: InteractionSource,
    minimumPressDurationMillis: Long = 0L
): State<Boolean> = interactionSource.collectIsPressedWithQuickTapAsState(minimumPressDurationMillis)
