package cn.valrorio.book.pages.book.statistics.statistics.components.all

import cn.valrorio.book.services.bookAllBillService
import cn.valrorio.common.models.PersonFilterRef

/** 获取全部 heche 人员列表，用于筛选 */
suspend fun cashbookStatisticsHechePersonList(): List<PersonFilterRef> = bookAllBillService.getAllHechePersons()
