package cn.valrorio.shop.pages.home.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

private val defaultPriceRateOptions = listOf("不限", "4万以内", "4-6万", "6-9万", "9-20万", "20-31万", "31-42万", "42万以上")
/**
 * Three waits before first-load retries: 0.7 s, 1.8 s, then 4 s.
 */
private val SHOP_CARS_FIRST_LOAD_RETRY_DELAYS_MS = longArrayOf(700, 1800, 4000)
private val neutralShopFilterValues = setOf("不限", "全部")

/**
 * Blank or unmatched text falls back to "私家车"; "摩托" is checked first, so it wins when both appear.
 */
private fun String.toCarSystemTemplateType(): String {
    val normalized = trim()
    if (normalized.isBlank()) return "私家车"
    if (normalized.contains("摩托")) return "摩托车"
    if ("卡车货车" in normalized || "货车" in normalized) return "卡车货车"
    return "私家车"
}

@Composable
fun rememberShopCarsState(): ShopCarsState = remember { ShopCarsState() }
