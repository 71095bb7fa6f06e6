/*
 * Translates color strings for a light or dark theme using the shared COLOR_MAP table, and works
 * out a pressed-state background for either theme. Every public entry point first normalizes the
 * input to uppercase #RRGGBB and pulls any alpha byte out separately. It then snaps neutral grays
 * to the nearest table gray, maps through the table only in dark mode, and reattaches the alpha.
 * Compose Color results come from parsing that output string. The overloads without a darkMode
 * argument read the shared isDarkMode flag at call time.
 */
package cn.valrorio.common.utils

import androidx.compose.ui.graphics.Color
import cn.valrorio.core.utils.Logger
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sqrt

object ThemeUtil {
    private val logger = Logger("ThemeUtil")
    private const val DARK_PRESSED_BG_COLOR = "#3A3A3A"
    private const val LIGHT_PRESSED_BG_COLOR = "#DCDCDC"
    private const val DARK_PRESSED_RATIO = 0.12
    private const val LIGHT_PRESSED_RATIO = 0.08
    private const val MAX_DARK_PRESSED_CHANNEL = 96
    private const val OPAQUE_ALPHA_HEX = "FF"

    /**
     * Built once from the map's keys in insertion order; that order decides ties in
     * findNearestColor.
     */
    private val COLOR_PALETTE = COLOR_MAP.keys.toList()

    /**
     * Read by every overload that has no darkMode parameter, so changing it affects only later
     * calls.
     */
    var isDarkMode = false

    fun getColor(color: String): String {
        return getColor(color, isDarkMode)
    }

    /**
     * Example: "#80101010" normalizes to "#101010" with alpha "80" and snaps to "#111111" at a
     * distance of about 1.7. It then becomes "#80F0F0F0" in dark mode or "#80111111" in light
     * mode.
     */
    fun getColor(color: String, darkMode: Boolean): String {
        val normalizedInputColor = normalizeColor(color)
        val alphaHex = extractAlphaHex(color)
        val switchColor = findNearestColor(normalizedInputColor)
        val mappedColor = if (darkMode) (COLOR_MAP[switchColor] ?: switchColor) else switchColor
        return applyHexAlpha(mappedColor, alphaHex)
    }

    fun getComposeColor(color: String): Color {
        return getComposeColor(color, isDarkMode)
    }

    fun getComposeColor(color: String, darkMode: Boolean): Color {
        return parseComposeColor(getColor(color, darkMode))
    }

    fun getPressedColor(): String {
        return getPressedColor(isDarkMode)
    }

    /**
     * The source is the light pressed gray, or its dark-mode mapping "#333333". Traced: dark mode
     * gives "#4B4B4B" because 51 moved 12% toward 255 is 75.48, which rounds to 75 and is under
     * the cap of 96. Light mode gives "#CACACA" because 220 moved 8% toward 0 is 202.4, which
     * rounds to 202.
     */
    fun getPressedColor(darkMode: Boolean): String {
        val sourceColor = normalizeColor(LIGHT_PRESSED_BG_COLOR)
        val alphaHex = extractAlphaHex(LIGHT_PRESSED_BG_COLOR)
        val mappedSourceColor = if (darkMode) (COLOR_MAP[sourceColor] ?: sourceColor) else sourceColor
        val sourceRgb = hexToRgb(mappedSourceColor)

        if (darkMode) {
            // WCAG relative luminance, from 0 for black to 1 for white; "#333333" gives about
            // 0.033, so the mixing path below is taken.
            val luminance = relativeLuminance(sourceRgb)

            // 源色偏亮时直接使用固定的暗色按压背景。
            if (luminance > 0.35) {
                return applyHexAlpha(DARK_PRESSED_BG_COLOR, alphaHex)
            }

            val pressedRgb = mixRgb(
                source = sourceRgb,
                target = RGB(255, 255, 255),
                ratio = DARK_PRESSED_RATIO
            )

            // 暗色模式下限制各通道的亮度上限。
            return applyHexAlpha(
                rgbToHex(
                    RGB(
                        r = min(pressedRgb.r, MAX_DARK_PRESSED_CHANNEL),
                        g = min(pressedRgb.g, MAX_DARK_PRESSED_CHANNEL),
                        b = min(pressedRgb.b, MAX_DARK_PRESSED_CHANNEL)
                    )
                ),
                alphaHex
            )
        }

        // 浅色模式向黑色混合以加深。
        val pressedRgb: RGB = mixRgb(
            source = sourceRgb,
            target = RGB(0, 0, 0),
            ratio = LIGHT_PRESSED_RATIO
        )
        return applyHexAlpha(rgbToHex(pressedRgb), alphaHex)
    }

    fun getPressedComposeColor(): Color {
        return getPressedComposeColor(isDarkMode)
    }

    fun getPressedComposeColor(darkMode: Boolean): Color {
        return parseComposeColor(getPressedColor(darkMode))
    }

    /**
     * Yields Color.Black for anything that does not normalize to six hex digits, such as a color
     * name. Otherwise it packs alpha and RGB into one ARGB number, so "#80101010" becomes
     * 0x80101010.
     */
    fun parseComposeColor(color: String): Color {
        val normalizedInputColor = normalizeColor(color)
        if (!Regex("^#[0-9A-F]{6}$").matches(normalizedInputColor)) {
            return Color.Black
        }
        val alphaHex = normalizeAlphaHex(extractAlphaHex(color))
        val normalizedArgb = alphaHex + normalizedInputColor.substring(1)
        return Color(normalizedArgb.toLong(16))
    }

    /**
     * Accepts rgb()/rgba() text, a 0x prefix, #RGB shorthand (doubled, "#ABC" to "#AABBCC") and
     * #AARRGGBB, whose alpha byte is dropped here and recovered by extractAlphaHex. Other shapes
     * pass through uppercased, so callers re-check them with a regex. Whitespace-only input trims
     * to an empty string, which hexToRgb reads as black.
     */
    private fun normalizeColor(color: String): String {
        if (color.isEmpty()) return "#000000"

        val trimmed = color.trim()
        // The fourth rgba value is matched but not kept, so rgba inputs come out opaque.
        parseRgbColor(trimmed)?.let { return rgbToHex(it) }

        var normalized = trimmed.uppercase()
        if (normalized.startsWith("0X")) {
            normalized = "#" + normalized.substring(2)
        }
        if (normalized.startsWith("#")) {
            when (normalized.length) {
                4 -> normalized =
                    "#${normalized[1]}${normalized[1]}${normalized[2]}${normalized[2]}${normalized[3]}${normalized[3]}"

                9 -> normalized = "#${normalized.substring(3)}"
            }
        }
        return normalized
    }

    /**
     * Only the nine-character hex form carries alpha; every other shape, and a non-hex alpha pair,
     * reports opaque "FF".
     */
    private fun extractAlphaHex(color: String): String {
        if (color.isEmpty()) return OPAQUE_ALPHA_HEX

        var normalized = color.trim().uppercase()
        if (normalized.startsWith("0X")) {
            normalized = "#" + normalized.substring(2)
        }
        return if (normalized.startsWith("#") && normalized.length == 9) {
            normalizeAlphaHex(normalized.substring(1, 3))
        } else {
            OPAQUE_ALPHA_HEX
        }
    }

    private fun normalizeAlphaHex(alphaHex: String): String {
        val normalized = alphaHex.trim().uppercase()
        return if (normalized.matches(Regex("^[0-9A-F]{2}$"))) {
            normalized
        } else {
            OPAQUE_ALPHA_HEX
        }
    }

    /**
     * Opaque results stay six-digit. For example, "#F0F0F0" with "80" gives "#80F0F0F0".
     */
    private fun applyHexAlpha(color: String, alphaHex: String): String {
        val normalizedColor = normalizeColor(color)
        return if (normalizedColor.matches(Regex("^#[0-9A-F]{6}$")) &&
            normalizeAlphaHex(alphaHex) != OPAQUE_ALPHA_HEX
        ) {
            "#${normalizeAlphaHex(alphaHex)}${normalizedColor.substring(1)}"
        } else {
            normalizedColor
        }
    }

    /**
     * Exact table keys and non-neutral colors come back unchanged; for example, "#123456" has a
     * channel spread of 68 and is never snapped. A neutral input is replaced by the closest
     * neutral table entry by Euclidean RGB distance. Candidates are compared after normalization
     * drops their alpha, so "#999999" lands on "#66999999" at distance 0 and later comes back as
     * "#999999".
     */
    private fun findNearestColor(targetColor: String): String {
        if (COLOR_MAP.containsKey(targetColor)) return targetColor

        // 只灰度化黑白灰，避免有色控件误映射到灰色。
        val rgb = hexToRgb(targetColor)
        if (!isNeutralColor(rgb)) return targetColor

        var nearest = targetColor
        var minDistance = Double.MAX_VALUE

        for (color in COLOR_PALETTE) {
            val candidateRgb = hexToRgb(color)
            // 候选色同样只取中性色。
            if (!isNeutralColor(candidateRgb)) continue

            val distance = sqrt(
                (rgb.r - candidateRgb.r).toDouble().pow(2.0) +
                        (rgb.g - candidateRgb.g).toDouble().pow(2.0) +
                        (rgb.b - candidateRgb.b).toDouble().pow(2.0)
            )

            // Strict less-than keeps the first of equally close entries in map order.
            if (distance < minDistance) {
                minDistance = distance
                nearest = color
            }
        }

        logger.info("[ThemeUtil]: findColor $targetColor -> $nearest")
        return nearest
    }

    private fun isNeutralColor(rgb: RGB): Boolean {
        return max(rgb.r, max(rgb.g, rgb.b)) - min(rgb.r, min(rgb.g, rgb.b)) <= 20
    }

    /**
     * Falls back to black when the text is neither hex nor rgb(), so unparseable inputs behave
     * like "#000000".
     */
    private fun hexToRgb(hex: String): RGB {
        val normalizedHex = normalizeColor(hex)
        Regex("^#?([a-f\\d]{2})([a-f\\d]{2})([a-f\\d]{2})$", RegexOption.IGNORE_CASE)
            .find(normalizedHex)?.let { match ->
                return RGB(
                    r = match.groupValues[1].toInt(16),
                    g = match.groupValues[2].toInt(16),
                    b = match.groupValues[3].toInt(16)
                )
            }

        parseRgbColor(normalizedHex)?.let { return it }

        return RGB(0, 0, 0)
    }

    /**
     * Channels may be fractional or out of range and are rounded and clamped, so "rgb(300, 12.6,
     * 0)" gives 255, 13, 0.
     */
    private fun parseRgbColor(color: String): RGB? {
        val match = Regex(
            "^RGBA?\\(\\s*([\\d.]+)\\s*,\\s*([\\d.]+)\\s*,\\s*([\\d.]+)(?:\\s*,\\s*[\\d.]+\\s*)?\\)\$",
            RegexOption.IGNORE_CASE
        )
            .find(color.trim()) ?: return null
        return RGB(
            r = match.groupValues[1].toDouble().let(::clampChannel),
            g = match.groupValues[2].toDouble().let(::clampChannel),
            b = match.groupValues[3].toDouble().let(::clampChannel)
        )
    }

    /**
     * NaN and infinities become 0; halves round up, so 75.5 gives 76.
     */
    private fun clampChannel(value: Double): Int {
        if (!value.isFinite()) return 0
        return min(255, max(0, value.roundToInt()))
    }

    private fun toHex(value: Int): String {
        return clampChannel(value.toDouble()).toString(16).padStart(2, '0').uppercase()
    }

    private fun rgbToHex(rgb: RGB): String {
        return "#${toHex(rgb.r)}${toHex(rgb.g)}${toHex(rgb.b)}"
    }

    /**
     * Linear interpolation per channel, where ratio 0 keeps the source and 1 gives the target; the
     * ratio is clamped into that range first.
     */
    private fun mixRgb(source: RGB, target: RGB, ratio: Double): RGB {
        val clampedRatio = min(1.0, max(0.0, ratio))
        return RGB(
            r = clampChannel(source.r + (target.r - source.r) * clampedRatio),
            g = clampChannel(source.g + (target.g - source.g) * clampedRatio),
            b = clampChannel(source.b + (target.b - source.b) * clampedRatio)
        )
    }

    /**
     * Converts an sRGB channel to linear light, using the 0.03928 knee from the WCAG luminance
     * definition.
     */
    private fun toLinear(value: Int): Double {
        val channel = clampChannel(value.toDouble()) / 255.0
        return if (channel <= 0.03928) {
            channel / 12.92
        } else {
            ((channel + 0.055) / 1.055).pow(2.4)
        }
    }

    private fun relativeLuminance(rgb: RGB): Double {
        return 0.2126 * toLinear(rgb.r) + 0.7152 * toLinear(rgb.g) + 0.0722 * toLinear(rgb.b)
    }
}
