package cn.valrorio.book.pages.book.statistics.statistics.components.complex

import cn.valrorio.book.services.bookComplexBillService
import cn.valrorio.common.models.PersonFilterRef

/** 加载收款方选项列表 */
suspend fun loadComplexPayeePersons(): List<PersonFilterRef> = bookComplexBillService.getComplexPayeePersons()
