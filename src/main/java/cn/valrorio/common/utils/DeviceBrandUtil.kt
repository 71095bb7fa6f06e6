/*
 * Reads the manufacturer, brand and model from Build. Each value is trimmed and lowercased, and
 * placeholder values are cleared to empty. Two methods pick between brand and manufacturer in
 * opposite orders, and marketBrand maps known sub-brands onto a parent market name.
 */
package cn.valrorio.common.utils

import android.os.Build
import java.util.Locale

/**
 * 设备品牌与应用市场归一化工具。
 */
object DeviceBrandUtil {

    private const val UNKNOWN = "unknown"
    private val invalidValues = setOf("", UNKNOWN, "generic", "android", "aosp")

    /** 制造商口径：优先 Build.MANUFACTURER，再回退 Build.BRAND。 */
    fun manufacturer(): String {
        val manufacturer = usable(Build.MANUFACTURER)
        return manufacturer.ifBlank { usable(Build.BRAND) }.ifBlank { UNKNOWN }
    }

    /** 设备品牌口径：Build.BRAND 优先，再回退 Build.MANUFACTURER。 */
    fun deviceBrand(): String {
        val brand = usable(Build.BRAND)
        return brand.ifBlank { usable(Build.MANUFACTURER) }.ifBlank { UNKNOWN }
    }

    /** 应用市场品牌口径：基于厂商、品牌和型号做最小归一化。 */
    fun marketBrand(): String {
        val manufacturer = usable(Build.MANUFACTURER)
        val brand = usable(Build.BRAND)
        val model = usable(Build.MODEL)
        // Cleared fields leave only empty gaps in this text, so a substring can still match the
        // other fields.
        val vendorText = "$manufacturer $brand $model"

        return when {
            // The first matching branch wins; for example, brand "redmi" gives "xiaomi", and
            // manufacturer "motorola" gives "lenovo".
            vendorText.contains("lenovo") || vendorText.contains("motorola") || brand.startsWith("moto") -> "lenovo"
            vendorText.contains("xiaomi") || vendorText.contains("redmi") || vendorText.contains("poco")
                || vendorText.contains("blackshark") || vendorText.contains("black shark") -> "xiaomi"
            vendorText.contains("oppo") || vendorText.contains("oneplus") || vendorText.contains("realme") -> "oppo"
            vendorText.contains("vivo") || vendorText.contains("iqoo") -> "vivo"
            vendorText.contains("huawei") -> "huawei"
            // Honor is checked after Huawei, so text containing both maps to "huawei".
            vendorText.contains("honor") -> "honor"
            vendorText.contains("meizu") || vendorText.contains("mblu") || vendorText.contains("flyme") -> "meizu"
            vendorText.contains("samsung") -> "samsung"
            // An unmapped brand such as "google" is returned as it was normalized.
            brand.isNotBlank() -> brand
            manufacturer.isNotBlank() -> manufacturer
            else -> UNKNOWN
        }
    }

    private fun usable(value: String?): String {
        // Null becomes empty, so placeholders and missing values both come out as "".
        val normalized = value?.trim()?.lowercase(Locale.ROOT).orEmpty()
        return if (normalized in invalidValues) "" else normalized
    }
}
