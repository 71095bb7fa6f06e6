/*
 * Exposes the shared scheduler instance as a top-level value.
 */
package cn.valrorio.common.services

val promptSchedulerService = PromptSchedulerService.getInstance()
/**
 * JvmName avoids a clash with the property's generated getter.
 */
@JvmName("getPromptSchedulerServiceCall") fun getPromptSchedulerService() = promptSchedulerService
