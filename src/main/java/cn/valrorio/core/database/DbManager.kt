package cn.valrorio.core.database

/**
 * Top-level property, so getInstance runs once, when this file's class is first loaded.
 */
val dbManager: DbManager = DbManager.getInstance()
