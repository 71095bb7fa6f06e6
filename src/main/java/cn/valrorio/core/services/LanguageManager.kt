/*
 * Keeps the app's chosen language in storage and applies it both as the process default Locale and
 * as the context's resource configuration. The double-checked singleton needs init to be called
 * first, which saves the application context and restores any stored code. setLanguage and
 * getLanguage both depend on that saved context, and setLanguage writes the code to storage before
 * applying it.
 */
package cn.valrorio.core.services

import android.content.Context
import cn.valrorio.core.utils.Logger
import cn.valrorio.core.utils.StorageUtils

class LanguageManager private constructor() {

    private val logger = Logger("LanguageManager")
    /**
     * Stays null until init runs, and until then setLanguage only logs a warning and returns.
     */
    private var context: Context? = null

    companion object {
        private const val KEY_USER_LANGUAGE = "userLanguage"

        @Volatile
        private var instance: LanguageManager? = null

        fun getInstance(): LanguageManager = 
            instance ?: synchronized(this) {
                instance ?: LanguageManager().also { instance = it }
            }
    }

    /**
     * 初始化 LanguageManager
     */
    fun init(context: Context) {
        this.context = context.applicationContext
        
        val storage = StorageUtils.getInstance(context)
        val userLanguage = storage.getSync(KEY_USER_LANGUAGE, "") as String
        
        if (userLanguage.isNotEmpty()) {
            try {
                // An unrecognized stored code such as "fr" falls back to ZH_CN instead of skipping
                // the restore.
                val lang = Language.entries.find { it.code == userLanguage } ?: Language.ZH_CN
                // Applied to the caller's context, not to the application context saved above.
                applyLocale(context, lang)
            } catch (e: Exception) {
                logger.warn("[LanguageManager] Failed to restore language: ${e.message}")
            }
        }
        
        logger.info("[LanguageManager] Init. User Language: $userLanguage")
    }

    /**
     * 设置当前语言
     */
    fun setLanguage(lang: Language) {
        val ctx = context
        if (ctx == null) {
            logger.warn("[LanguageManager] Context not initialized")
            return
        }

        try {
            StorageUtils.getInstance(ctx).put(KEY_USER_LANGUAGE, lang.code)
            applyLocale(ctx, lang)
            logger.info("[LanguageManager] Set language to: ${lang.code}")
        } catch (e: Exception) {
            logger.error("[LanguageManager] Failed to set language", e.message)
        }
    }

    /**
     * 获取当前语言
     */
    fun getLanguage(): String {
        val ctx = context
        // Returns the stored language tag, and when nothing is stored or init has not run, it
        // returns the tag of the current default Locale instead.
        return if (ctx != null) {
            StorageUtils.getInstance(ctx).getSync(KEY_USER_LANGUAGE, "") as String
        } else {
            ""
        }.ifEmpty {
            java.util.Locale.getDefault().toLanguageTag()
        }
    }

    /**
     * 应用 Locale 到当前 Context
     */
    private fun applyLocale(context: Context, lang: Language) {
        val locale = when (lang) {
            Language.ZH_CN -> java.util.Locale.SIMPLIFIED_CHINESE
            Language.ZH_HANT -> java.util.Locale.TRADITIONAL_CHINESE
            Language.EN_US -> java.util.Locale.US
            Language.RU -> java.util.Locale("ru")
        }
        
        // Changes the default Locale for the whole process, not just for this context.
        java.util.Locale.setDefault(locale)
        
        val config = android.content.res.Configuration(context.resources.configuration)
        config.setLocale(locale)
        context.resources.updateConfiguration(config, context.resources.displayMetrics)
    }
}
