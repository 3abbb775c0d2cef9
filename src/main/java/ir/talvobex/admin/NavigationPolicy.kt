/*
 * Decides which URLs count as the app's own site and which kinds of navigation to allow.
 * `isSameOrigin` is the base check, and the internal-page, login-redirect and attachment checks
 * each build on it. Same origin here means HTTPS, the same host ignoring case, and the same port,
 * where a missing port counts as 443.
 */
package ir.talvobex.admin

import java.net.URI

internal class NavigationPolicy(baseUrl: String) {
    val baseUrl: String = baseUrl.trimEnd('/')
    val adminUrl = "${this.baseUrl}/admin"
    val loginUrl = "${this.baseUrl}/app/login"
    private val origin = URI(baseUrl)

    fun isSameOrigin(url: String): Boolean = try {
        val target = URI(url)
        // The URL must have no user-info part and no backslash anywhere in the raw string. Any
        // parse failure, such as a malformed or relative URL, returns false.
        target.scheme.equals("https", true) && target.host.equals(origin.host, true) &&
            effectivePort(target) == effectivePort(origin) && target.rawUserInfo == null && '\\' !in url
    } catch (e: Exception) {
        false
    }

    fun isInternalPage(url: String): Boolean {
        if (!isSameOrigin(url)) return false
        val path = URI(url).rawPath ?: "/"
        // Percent-encoded paths and dot segments are rejected, so "/admin/../x" can't pass the
        // prefix test. A path like "/administrator" fails because the prefix must be followed by
        // "/" or end there.
        if ('%' in path || path.split('/').any { it == "." || it == ".." }) return false
        return listOf("/admin", "/onboarding").any { path == it || path.startsWith("$it/") } ||
            path in setOf("/app/login", "/confirm", "/enter", "/auth/start", "/auth/confirm", "/auth/logout", "/account/logout")
    }

    /**
     * Accepts only the root path ("" or "/") with either the fragment "start" or a query beginning
     * "loginError=".
     */
    fun isLoginRedirect(url: String): Boolean = isSameOrigin(url) && URI(url).rawPath in listOf("", "/") &&
        (URI(url).fragment == "start" || URI(url).rawQuery?.startsWith("loginError=") == true)

    /**
     * Both path segments must be exactly 36 hex-or-dash characters, and the URL may have no query
     * or fragment.
     */
    fun isAttachment(url: String): Boolean = isSameOrigin(url) && URI(url).rawPath.matches(Regex("/api/real-estate/files/[0-9a-fA-F-]{36}/attachments/[0-9a-fA-F-]{36}")) &&
        URI(url).rawQuery == null && URI(url).rawFragment == null

    fun canOpenExternally(url: String): Boolean = try {
        val uri = URI(url)
        when (uri.scheme?.lowercase()) {
            "https" -> !uri.host.isNullOrEmpty() && uri.rawUserInfo == null
            "mailto", "tel", "geo" -> !uri.rawSchemeSpecificPart.isNullOrEmpty()
            else -> false
        }
    } catch (e: Exception) {
        false
    }

    private fun effectivePort(uri: URI) = if (uri.port == -1) 443 else uri.port
}
