package cn.valrorio.book.pages.book.statistics.statistics.components.complex

import cn.valrorio.book.services.bookComplexBillService
import cn.valrorio.common.models.PersonFilterRef

/** 加载业务员选项列表 */
suspend fun loadComplexSalePersons(): List<PersonFilterRef> = bookComplexBillService.getComplexSalePersons()
