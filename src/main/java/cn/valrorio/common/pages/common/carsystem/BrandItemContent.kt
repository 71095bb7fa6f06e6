/*
 * Renders one row of an indexed lazy brand list. It looks up the brand by index, marks it selected
 * when its pinpaiId equals selectedBrandId, and passes the colors, the negated isTruck flag and a
 * remembered click callback to BrandRow. The code calls the Compose composer API directly. It
 * works out change flags for the item scope and index, skips the body when the composer allows
 * skipping, and wraps the row in a replace group with source-information and trace markers.
 */
package cn.valrorio.common.pages.common.carsystem

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.graphics.Color

import cn.valrorio.common.services.CarBrand

private class BrandItemContent(
    private val items: List<CarBrand>,
    private val selectedBrandId: String,
    private val selectedColor: Color,
    private val white: Color,
    private val textColor: Color,
    private val dividerColor: Color,
    private val isTruck: Boolean,
    private val onBrandClick: (CarBrand) -> Unit,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(
        itemScope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(composer, "CN(it)214@10668L26:LazyDsl.kt#428nma")
        // Recompute the changed-flags for the item scope and index
        var dirty = changed
        // When the caller left the scope bits unset, the composer is asked: 4 means changed, 2
        // means unchanged.
        if (changed and 6 == 0) {
            dirty = changed or (if (composer.changed(itemScope)) 4 else 2)
        }
        // The same applies to the index, shifted up: 32 means changed, 16 means unchanged.
        if (changed and 0x30 == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // The body runs unless the masked flags equal 146 (128 + 16 + 2), which is both parameters
        // reported unchanged with the 128 bit set.
        if (composer.shouldExecute(dirty and 0x93 != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(2039820996, dirty, -1, "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:214)")
            }
            // The index must lie within items, or the lookup throws.
            val brand = items[index]
            composer.startReplaceGroup(1437402774)
            sourceInformation(composer, "CN(brand)*991@41666L23,983@41274L437:CarSystemPage.kt#lw6dty")
            val flag = selectedBrandId == brand.pinpaiId
            val selectedColor = selectedColor
            val white = white
            val textColor = textColor
            val dividerColor = dividerColor
            val value2 = !isTruck
            sourceInformationMarkerStart(composer, 1847495279, "CC(remember):CarSystemPage.kt#9igjgp")
            // The click lambda is rebuilt only when onBrandClick or the brand instance changes, so
            // BrandRow otherwise gets the same callback object.
            val invalid = composer.changed(onBrandClick) or composer.changedInstance(brand)
            var rememberedValue = composer.rememberedValue()
            // Empty marks a slot with no stored value yet, as on first composition.
            if (invalid || rememberedValue == Composer.Companion.Empty) {
                rememberedValue = { onBrandClick(brand) }
                composer.updateRememberedValue(rememberedValue)
            }
            val function = rememberedValue as Function0<Unit>
            sourceInformationMarkerEnd(composer)
            BrandRow(
                brand,
                flag,
                selectedColor,
                white,
                textColor,
                dividerColor,
                value2,
                function,
                composer,
                0,
            )
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // A skipped item keeps its previous output unchanged.
            composer.skipToGroupEnd()
        }
    }
}
