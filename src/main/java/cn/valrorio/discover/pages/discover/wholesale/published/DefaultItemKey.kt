package cn.valrorio.discover.pages.discover.wholesale.published

// 默认内容类型为 null。
private val DefaultItemContentType: ((Any?) -> Any?) = { null }
