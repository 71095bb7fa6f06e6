/*
 * Bundles seven optional values into one mutable data class, each typed Any? and defaulting to
 * null, so a caller can set any subset by name.
 */
package cn.valrorio.common.models

/**
 * Because no property has a concrete type, readers must check or cast each value before use;
 * equals, hashCode and copy cover all seven.
 */
data class CreateCashbookManageContactsRecordCreatePageParams(var bookId: Any? = null,
                                                              var info: Any? = null,
                                                              var doc: Any? = null,
                                                              var infoText: Any? = null,
                                                              var docText: Any? = null,
                                                              var targetId: Any? = null,
                                                              var targetPhone: Any? = null)
