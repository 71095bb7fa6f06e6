/*
 * Holds three composable lambdas, each rendering one fixed section title of the search filter list
 * by passing a constant string to SearchFilter2SectionTitle. Each lambda is created once as a
 * property of this object, so every caller shares the same instance. Each body records source
 * information and then either runs its title call, wrapped in trace events while tracing is
 * active, or skips to the group end when the composer reports nothing to redo. The LazyItemScope
 * receiver is never used.
 */
package cn.valrorio.book.pages.book.common.search_filter2

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * Section title items of the search filter list.
 */
@Suppress("UNCHECKED_CAST")
internal object `ComposableSingletons$SearchFilterKt` {
  /**
   * The first of three titles; channelTitle and carportTitle below follow the same pattern with
   * different keys and text.
   */
  internal val filterTitle: Function3<LazyItemScope, Composer, Int, Unit> =
      composableLambdaInstance(
    1971650520,
    false, { _: LazyItemScope, composer: Composer, changed: Int ->
      sourceInformation(composer, "C232@7836L39:SearchFilter.kt#v03n93")
      // shouldExecute gets a test on the changed bits plus the lowest changed bit, and when it
      // returns false the body is skipped.
      if (composer.shouldExecute(changed and 17 != 16, changed and 1)) {
        // Start and end events are each guarded by this check, so nothing is traced while tracing
        // is off.
        if (isTraceInProgress()) {
          traceEventStart(1971650520, changed, -1,
              "cn.valrorio.book.pages.book.common.search_filter2.ComposableSingletons\$SearchFilterKt.lambda\$1971650520.<anonymous> (SearchFilter.kt:232)")
        }
        SearchFilter2SectionTitle("筛选", composer, 6)
        if (isTraceInProgress()) {
          traceEventEnd()
        }
      } else {
        // Skipping keeps the earlier output of this group instead of calling the title again.
        composer.skipToGroupEnd()
      }
    }
  ) as Function3<LazyItemScope, Composer, Int, Unit>

  internal val channelTitle: Function3<LazyItemScope, Composer, Int, Unit> =
      composableLambdaInstance(
    649472582,
    false, { _: LazyItemScope, composer: Composer, changed: Int ->
      sourceInformation(composer, "C249@8461L41:SearchFilter.kt#v03n93")
      if (composer.shouldExecute(changed and 17 != 16, changed and 1)) {
        if (isTraceInProgress()) {
          traceEventStart(649472582, changed, -1,
              "cn.valrorio.book.pages.book.common.search_filter2.ComposableSingletons\$SearchFilterKt.lambda\$649472582.<anonymous> (SearchFilter.kt:249)")
        }
        SearchFilter2SectionTitle("收车渠道", composer, 6)
        if (isTraceInProgress()) {
          traceEventEnd()
        }
      } else {
        composer.skipToGroupEnd()
      }
    }
  ) as Function3<LazyItemScope, Composer, Int, Unit>

  internal val carportTitle: Function3<LazyItemScope, Composer, Int, Unit> =
      composableLambdaInstance(
    881141093,
    false, { _: LazyItemScope, composer: Composer, changed: Int ->
      sourceInformation(composer, "C266@9153L44:SearchFilter.kt#v03n93")
      if (composer.shouldExecute(changed and 17 != 16, changed and 1)) {
        if (isTraceInProgress()) {
          traceEventStart(881141093, changed, -1,
              "cn.valrorio.book.pages.book.common.search_filter2.ComposableSingletons\$SearchFilterKt.lambda\$881141093.<anonymous> (SearchFilter.kt:266)")
        }
        SearchFilter2SectionTitle("停放门店/场地", composer, 6)
        if (isTraceInProgress()) {
          traceEventEnd()
        }
      } else {
        composer.skipToGroupEnd()
      }
    }
  ) as Function3<LazyItemScope, Composer, Int, Unit>
}
