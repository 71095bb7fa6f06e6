package cn.valrorio.discover.pages.discover.notepad.add

/**
 * 周期选项：展示文案与对应的取值。
 */
    internal data class PeriodOption(
        val label: String,
        val value: Int
    )
