package cn.valrorio.finance.pages.bookset.assistcheck.components.create_provider

/**
 * Defaults describe a blank new entry: zero ids, empty text, num "1", and isUsing held as the text
 * "false".
 */
internal data class CreateProviderFormState(
    val navTitle: String = "新增供应商",
    val bsId: Long = 0,
    val event: String = "",
    val typeId: Long = 0,
    val id: Long = 0,
    val num: String = "1",
    val name: String = "",
    val zjm: String = "",
    val type: String = "",
    val code: String = "",
    val address: String = "",
    val username: String = "",
    val phone: String = "",
    val comment: String = "",
    val isUsing: String = "false",
)
