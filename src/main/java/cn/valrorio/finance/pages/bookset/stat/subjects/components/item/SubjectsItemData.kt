package cn.valrorio.finance.pages.bookset.stat.subjects.components.item

/**
 * Every field defaults to an empty string, so an entry built without a value still has one. The
 * debit, credit and balance fields are Any? and may hold a number, a string or null.
 */
data class SubjectsItemData(
    /**会计日期*/val date: String = "",
    /**凭证号*/val num: String = "",
    /** 方向 */
    val orien: String = "",
    /**摘要*/val summary: String = "",
    /**借方*/val jie: Any? = "",
    /**贷方*/val dai: Any? = "",
    /**余额*/val balance: Any? = ""
)
