package cn.valrorio.discover.pages.discover.break_rules2

/** A plate type of the break-rules query: its two-digit code and its name. */
data class LicenseTypeItem(val code: String, val name: String)
