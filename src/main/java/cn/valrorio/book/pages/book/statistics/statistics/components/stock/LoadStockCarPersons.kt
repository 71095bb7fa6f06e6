package cn.valrorio.book.pages.book.statistics.statistics.components.stock

import cn.valrorio.book.services.getBookStatisticsStockService
import cn.valrorio.common.models.PersonFilterRef

/** 加载车辆记录的经办人筛选项。 */
internal suspend fun loadStockCarPersons(): List<PersonFilterRef> = getBookStatisticsStockService().getStockStatGetcarPersons()
