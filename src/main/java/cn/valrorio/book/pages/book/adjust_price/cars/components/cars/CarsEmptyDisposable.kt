/*
 * Gives a disposable effect a result whose dispose step does nothing.
 */
package cn.valrorio.book.pages.book.adjust_price.cars.components.cars

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

private fun DisposableEffectScope.CarsEmptyDisposable(): DisposableEffectResult = onDispose {}
