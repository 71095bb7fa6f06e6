/*
 * Two effect builders that reload the items list, each set up only if subscribedState is true when
 * the effect starts. The first reloads whenever the "custom.initItems" event arrives through
 * EventUtil. The second reloads on lifecycle ON_RESUME, using resumedState to skip the first
 * resume. Both launch loadItems in the given scope with the logger and the ten states, and both
 * undo their registration in onDispose. When the flag is false, nothing is registered and disposal
 * does nothing.
 */
package cn.valrorio.book.pages.book.common.custom

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import cn.valrorio.common.utils.EventUtil

// Effects of another version of the custom items page: they pass untyped states to a loadItems
// that no file holds; the page has its own effects.

// Reloads the items whenever the "custom.initItems" event is published.
fun DisposableEffectScope.createSubscriptionEffect(
    subscribedState: MutableState<Boolean>,
    scope: CoroutineScope,
    logger: Logger,
    dataState1: MutableState<*>,
    dataState2: MutableState<*>,
    dataState3: MutableState<*>,
    dataState4: MutableState<*>,
    dataState5: MutableState<*>,
    dataState6: MutableState<*>,
    dataState7: MutableState<*>,
    dataState8: MutableState<*>,
    dataState9: MutableState<*>,
    dataState10: MutableState<*>,
): DisposableEffectResult {
    // The flag is read once, when the effect starts; a later change matters only if the calling
    // effect is keyed on it and restarts.
    if (!subscribedState.value) {
        return onDispose { }
    }

    // The returned handle is kept because it is what off() needs to remove this exact listener.
    val subscription = EventUtil.on("custom.initItems") { _ ->
        scope.launch {
            loadItems(logger, dataState1, dataState2, dataState3, dataState4, dataState5,
                dataState6, dataState7, dataState8, dataState9, dataState10)
        }
    }

    return onDispose {
        EventUtil.off(subscription)
    }
}

// Reloads the items on every resume after the first one.
fun DisposableEffectScope.createLifecycleEffect(
    lifecycleOwner: LifecycleOwner,
    subscribedState: MutableState<Boolean>,
    scope: CoroutineScope,
    resumedState: MutableState<Boolean>,
    logger: Logger,
    dataState1: MutableState<*>,
    dataState2: MutableState<*>,
    dataState3: MutableState<*>,
    dataState4: MutableState<*>,
    dataState5: MutableState<*>,
    dataState6: MutableState<*>,
    dataState7: MutableState<*>,
    dataState8: MutableState<*>,
    dataState9: MutableState<*>,
    dataState10: MutableState<*>,
): DisposableEffectResult {
    if (!subscribedState.value) {
        return onDispose { }
    }

    // addObserver replays catch-up events, so a page that is already resumed gets ON_RESUME at
    // once; that replay is the resume that gets skipped.
    val observer = LifecycleEventObserver { _, event ->
        if (event != Lifecycle.Event.ON_RESUME) {
            return@LifecycleEventObserver
        }

        // resumedState outlives this effect, so once it is true even the replayed resume after a
        // restart reloads. For example, resume 1 only sets the flag, and resume 2 reloads.
        if (resumedState.value) {
            scope.launch {
                loadItems(logger, dataState1, dataState2, dataState3, dataState4, dataState5,
                    dataState6, dataState7, dataState8, dataState9, dataState10)
            }
        } else {
            resumedState.value = true
        }
    }

    lifecycleOwner.lifecycle.addObserver(observer)

    return onDispose {
        // Removing the observer keeps a disposed page from reloading on later resumes.
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
