package cn.valrorio.book.services

import cn.valrorio.common.models.PersonFilterRef

/**
 * 库存统计列表附带过滤条件
 */
data class StockStatCondition(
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
    val isLastPage: Boolean = false,
)
