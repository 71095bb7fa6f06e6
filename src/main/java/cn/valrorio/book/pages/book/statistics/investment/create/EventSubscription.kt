package cn.valrorio.book.pages.book.statistics.investment.create

/**
 * 事件订阅项目数据类
 */
data class EventSubscription(val key: String = "", val id: String = "")
