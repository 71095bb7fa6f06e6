/*
 * Exposes the ServiceRegistry singleton as a top-level value and function.
 */
@file:JvmName("ServiceRegistryKt")

package cn.valrorio.book.services

val serviceRegistry = ServiceRegistry.instance

@JvmName("getServiceRegistryCall") fun getServiceRegistry() = serviceRegistry
