package cn.valrorio.book.services

import cn.valrorio.common.models.PersonFilterRef

/**
 * 历史查询条件对象（后端返回的 condition 字段）
 */
data class HistoryCondition(
    val getcarPerson: List<PersonFilterRef> = emptyList(),
    val salePerson: List<PersonFilterRef> = emptyList(),
    val payPerson: List<PersonFilterRef> = emptyList(),
    val payeePerson: List<PersonFilterRef> = emptyList(),
    val filter: List<String> = emptyList(),
    val getcarChannel: List<String> = emptyList(),
    val carLabel: List<String> = emptyList(),
    val carport: List<String> = emptyList(),
    val customerSource: List<String> = emptyList(),
    val brand: List<String> = emptyList(),
    val loan: List<String> = emptyList(),
    val nomoreInDate: Boolean = false,
    val isLastPage: Boolean = false
)
