/*
 * Tests each NavigationPolicy rule against one URL it must accept and others it must refuse, with
 * the base URL ending in a slash.
 */
package ir.talvobex.admin

import org.junit.Assert.*
import org.junit.Test

class NavigationPolicyTest {
    private val policy = NavigationPolicy("https://estate-admin.example/")
    private val site = policy.baseUrl
    /**
     * Both id segments are 36 characters long.
     */
    private val file = "$site/api/real-estate/files/${"a".repeat(36)}/attachments/${"0-".repeat(18)}"

    /**
     * The URL is the assertion message, so a failure names it.
     */
    private fun check(rule: (String) -> Boolean, accepted: String, vararg refused: String) {
        assertTrue(accepted, rule(accepted))
        refused.forEach { assertFalse(it, rule(it)) }
    }

    @Test fun eachRuleRefusesWhatItMust() {
        // Case and an explicit 443 still match; http, another port and userinfo do not.
        check(policy::isSameOrigin, "https://ESTATE-admin.example:443/x", "http://estate-admin.example/", "$site:8443/", "https://me@estate-admin.example/")
        check(policy::isInternalPage, "$site/admin/files?page=2", "$site/administrator", "$site/admin/%2e%2e/api")
        check(policy::isLoginRedirect, "$site?loginError=expired", "$site/admin#start")
        check(policy::isAttachment, file, "$file?download")
        check(policy::canOpenExternally, "geo:35.7,51.4", "https://me@maps.example/")
    }
}
