package cn.valrorio.valrorio.pages.atest

import cn.valrorio.core.services.Language

/**
 * 语言选项：标题用于展示，[language] 为对应的语言。
 */
private data class LanguageOption(
    val title: String,
    val language: Language,
)
