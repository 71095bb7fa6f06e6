package cn.valrorio.user.pages.user.setting.display

/**
 * One row of the language page: the label shown and the value stored under "userLanguage".
 */
internal data class LanguageUiOption(val name: String, val value: String)
