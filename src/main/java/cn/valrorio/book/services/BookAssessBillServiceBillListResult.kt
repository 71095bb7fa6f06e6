package cn.valrorio.book.services

import cn.valrorio.common.models.Bill
import cn.valrorio.common.models.PersonFilterRef

/**
 * 账本报价单服务单据列表结果。
 */
data class BookAssessBillServiceBillListResult(
    val list: List<Bill> = emptyList(),
    val total: Int = 0,
    val pageNum: Int = 1,
    val pageSize: Int = 10,
    val lastPage: Boolean = false,
    val totalPage: Int = 0,
    val condition: Map<String, Any> = emptyMap(),
    val nomoreInDate: Boolean = false,
    val filter: List<String> = emptyList(),
    val positive: List<String> = emptyList(),
    val brand: List<String> = emptyList(),
    val location: List<String> = emptyList(),
    val carport: List<String> = emptyList(),
    val getcarChannel: List<String> = emptyList(),
    val getcarPerson: List<PersonFilterRef> = emptyList(),
    val salePerson: List<PersonFilterRef> = emptyList(),
    val carLabel: List<String> = emptyList(),
    val successful: Boolean = false,
    val errorMessage: String = "",
)
