/*
 * Wraps one image reference string, which is empty when no image is given.
 */
package cn.valrorio.discover.pages.discover.wholesale.wholesale.components.item

import androidx.annotation.Keep

@Keep
data class WholesaleImageInfo(
    val first : String = ""
)
