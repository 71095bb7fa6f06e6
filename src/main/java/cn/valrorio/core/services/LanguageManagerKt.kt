/*
 * Exposes the LanguageManager singleton as a top-level property that is obtained when this file's
 * class loads.
 */
@file:JvmName("LanguageManagerKt")

package cn.valrorio.core.services

val languageManager: LanguageManager = LanguageManager.getInstance()
