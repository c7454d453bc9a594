/*
 * Keeps a chosen language code in private shared preferences and turns it into a Context whose
 * configuration carries the matching Locale. getSavedLanguage reads the code, saveLanguage writes
 * it, and apply reads it back to build the Context. A newly saved choice takes effect only when
 * apply next wraps a base Context.
 */
package com.dradebex.transmitter.core

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

/**
 * 语言配置管理器
 * 负责本地化语言的持久化与 Context 级别的重新包装。
 * 默认策略：跟随系统 (auto)，用户也可手动覆盖。
 */
object LocaleHelper {

    const val LANG_AUTO = "auto"
    const val LANG_ZH = "zh-CN"
    const val LANG_ZH_TW = "zh-TW"
    const val LANG_EN = "en"
    const val LANG_FR = "fr"
    const val LANG_DE = "de"
    const val LANG_JA = "ja"
    const val LANG_KO = "ko"
    const val LANG_RU = "ru"
    const val LANG_ES = "es"
    const val LANG_PT = "pt"
    const val LANG_IT = "it"
    const val LANG_AR = "ar"

    private const val PREFS = "dradebex_transmitter_config"
    private const val KEY_LANG = "saved_lang"

    /**
     * 读取持久化的语言设置。若返回 LANG_AUTO 则表示跟随系统。
     */
    fun getSavedLanguage(context: Context): String {
        // The elvis fallback means callers always get a non-null code, with LANG_AUTO when nothing
        // was saved.
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_LANG, LANG_AUTO) ?: LANG_AUTO
    }

    /**
     * 持久化语言选择。传入 LANG_AUTO 即恢复系统跟随。
     */
    fun saveLanguage(context: Context, code: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY_LANG, code).apply()
    }

    /**
     * 根据持久化偏好生成带有正确 Locale 的 Context。
     * LANG_AUTO 时直接返回原始 Context，让安卓系统自行决策。
     */
    fun apply(base: Context): Context {
        val lang = getSavedLanguage(base)
        // Auto mode leaves both the Context and the JVM default locale untouched, so the system
        // locale stays in charge.
        if (lang == LANG_AUTO) return base

        // An unknown saved code returns base unchanged.
        val locale = when (lang) {
            LANG_ZH -> Locale.SIMPLIFIED_CHINESE
            LANG_ZH_TW -> Locale.TRADITIONAL_CHINESE
            LANG_EN -> Locale.ENGLISH
            LANG_FR -> Locale.FRENCH
            LANG_DE -> Locale.GERMAN
            LANG_JA -> Locale.JAPANESE
            LANG_KO -> Locale.KOREAN
            LANG_RU -> Locale("ru")
            LANG_ES -> Locale("es")
            LANG_PT -> Locale("pt")
            LANG_IT -> Locale.ITALIAN
            LANG_AR -> Locale("ar")
            else -> return base
        }
        // This changes the process-wide default, so locale-sensitive formatting outside this
        // Context follows the choice too.
        Locale.setDefault(locale)
        // The configuration is copied so that the base Context's own resources are not mutated;
        // for example, "zh-TW" yields a new Context set to TRADITIONAL_CHINESE.
        val config = Configuration(base.resources.configuration)
        config.setLocale(locale)
        return base.createConfigurationContext(config)
    }
}
