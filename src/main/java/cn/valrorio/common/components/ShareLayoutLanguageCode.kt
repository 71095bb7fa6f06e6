/*
 * Holds the two language codes that ShareLayout offers and reports.
 */
package cn.valrorio.common.components

/**
 * 分享海报与文案的语言：中文或英文。
 */
enum class ShareLayoutLanguageCode {
    Zh,
    En
}
