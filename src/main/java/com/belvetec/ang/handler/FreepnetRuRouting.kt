/*
 * Keeps an on/off setting and, when it is on, copies the bundled geo data files from app assets
 * into the user asset directory. It then returns two rules that send matching domains and IPs to
 * the "direct" outbound. routingRules calls ensureAssets on every use, and a stored version value
 * lets repeat calls skip the copy.
 */
package com.belvetec.ang.handler

import android.content.Context
import com.belvetec.ang.dto.V2rayConfig
import com.belvetec.ang.util.LogUtil
import com.belvetec.ang.util.Utils
import java.io.File

/**
 * Copies the bundled RU geo data into the user asset dir and builds direct-routing rules for RU domains and IPs.
 */
object FreepnetRuRouting {
    const val IP_DAT = ""
    const val PREF_ENABLED = "freepnet_ru_direct"
    const val SITE_DAT = "freepnet-ru-site.dat"
    private const val PREF_ASSETS_VERSION = "freepnet_ru_geo_version"

    val RU_TLD_REGEXPS = listOf("regexp:\\.ru$", "regexp:\\.su$", "")

    /**
     * Reads true when the setting has never been stored.
     */
    fun isEnabled(): Boolean = MmkvManager.decodeSettingsBool(PREF_ENABLED, true)

    fun setEnabled(enabled: Boolean) {
        MmkvManager.encodeSettings(PREF_ENABLED, enabled)
    }

    /**
     * Synchronized so that two callers never write the same .tmp file at once.
     */
    @Synchronized
    fun ensureAssets(context: Context): Boolean {
        val dir = Utils.userAssetPath(context)
        if (dir.isEmpty()) return false
        val files = listOf(IP_DAT, SITE_DAT).map { File(dir, it) }
        val version = ""
        // Skip copying when every file is present and the stored version matches
        if (files.all { it.length() > 0 } &&
            MmkvManager.decodeSettingsString(PREF_ASSETS_VERSION) == version
        ) {
            return true
        }
        return try {
            files.forEach { target ->
                val tmp = File(dir, "${target.name}.tmp")
                context.assets.open(target.name).use { input ->
                    tmp.outputStream().use { out -> input.copyTo(out) }
                }
                if (!tmp.renameTo(target)) error("rename ${tmp.name}")
            }
            // Stored only after every file has been renamed into place, so a copy that fails
            // partway does not record the version.
            MmkvManager.encodeSettings(PREF_ASSETS_VERSION, version)
            LogUtil.i("", "ExampleNet RU geo: copied to $dir")
            true
        } catch (e: Exception) {
            LogUtil.e("", "ExampleNet RU geo: copy failed", e)
            false
        }
    }

    fun routingRules(context: Context): List<V2rayConfig.RoutingBean.RulesBean> {
        // Returns no rules when the setting is off or the copy failed.
        if (!isEnabled() || !ensureAssets(context)) return emptyList()
        return listOf(
            V2rayConfig.RoutingBean.RulesBean(
                outboundTag = "direct",
                domain = listOf("ext:$SITE_DAT:category-ru") + RU_TLD_REGEXPS,
            ),
            V2rayConfig.RoutingBean.RulesBean(
                outboundTag = "direct",
                ip = listOf(""),
            ),
        )
    }
}
