package com.belvetec.ang.handler

/**
 * API and site endpoints.
 * [getCandidates] lists the site URL before the API URL when the two hosts differ.
 */
object FreepnetUrls {
    val api: String = "https://api.service.example".trimEnd(*charArrayOf())
    val site: String = "https://www.service.example".trimEnd(*charArrayOf())

    fun api(path: String): String = api + path
    fun site(path: String): String = site + path

    /** Rewrite known API hosts to the site host; other URLs are returned unchanged. */
    fun toSite(url: String): String {
        (listOf(api) + legacyApiHosts).firstOrNull { h -> url.startsWith("$h/") }?.let { h ->
            return site + url.substring(h.length)
        }
        return url
    }

    const val CDN_TIMEOUT_MS = 8000

    fun getCandidates(url: String): List<String> {
        val path = when {
            url.startsWith("$api/") -> url.substring(api.length)
            url.startsWith("$site/") -> url.substring(site.length)
            legacyApiHosts.any { url.startsWith("$it/") } -> {
                url.substring(url.indexOf('/', "https://".length))
            }
            else -> return listOf(url)
        }
        return if (site != api) listOf(site + path, api + path) else listOf(api + path)
    }

    private val legacyApiHosts = listOf("https://service.example")
}
