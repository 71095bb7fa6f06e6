/*
 * Pairs each supported language with the language tag that LanguageManager stores and matches.
 */
package cn.valrorio.core.services

enum class Language(val code: String) {
    ZH_CN("zh-Hans"),
    ZH_HANT("zh-Hant"),
    EN_US("en-Latn-US"),
    RU("ru");
}
