/*
 * Removes five event subscriptions when the enclosing DisposableEffect leaves composition, so
 * their listeners stop firing after the screen is gone.
 */
package cn.valrorio.discover.pages.discover.wholesale.published

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import cn.valrorio.common.utils.EventUtil

/**
 * Each string parameter is a subscription id, passed to EventUtil.off together with its matching
 * event name.
 */
internal fun DisposableEffectScope.publishedDisposeEffect(
    updateSub: String,
    locationSub: String,
    brandSub: String,
    filterSub: String,
    environmentalStandardSub: String
): DisposableEffectResult = onDispose {
    EventUtil.off("wholesale.info.updated", updateSub)
    EventUtil.off("published.location", locationSub)
    EventUtil.off("published.brand", brandSub)
    EventUtil.off("published.filter", filterSub)
    EventUtil.off("published.environmentalStandard", environmentalStandardSub)
}
