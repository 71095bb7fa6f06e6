package cn.valrorio.common.models

import cn.valrorio.core.services.Language

/**
 * 支持的语言
 */
data class LanguageOption(
    var name: String = "",
    var value: Language = Language.ZH_CN
)
