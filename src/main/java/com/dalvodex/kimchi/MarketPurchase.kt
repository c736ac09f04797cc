/*
 * Turns a free-text shopping request into a product name and a list of markets, and sorts product
 * and checkout URLs by market. parse matches the whole request, cuts out any store names to choose
 * markets, then strips scope and comparison phrases to leave the product. seller recognises a
 * product page by host, path and query, and eligible, productUrl and sameProduct build on its
 * result. checkoutHost uses the same URL guard against each market's checkout hosts.
 */
package com.dalvodex.kimchi

import com.dalvodex.kimchi.tools.shop.SearchAllMallsTool
import org.json.JSONObject
import java.net.URI

object MarketPurchase {
    /**
     * Default market list, used whenever the request names no store.
     */
    val markets = listOf("", "", "", "")

    data class Search(val product: String, val stores: List<String>)

    private val order = Regex("")
    /**
     * Store-name alternation shared by the scope pattern and the single-name pattern, so both
     * recognise the same stores.
     */
    private const val names = "\ucfe0\ud321|11\ubc88\uac00|G\ub9c8\ucf13|\uc9c0\ub9c8\ucf13|\ub124\uc774\ubc84\uc1fc\ud551|\uc2a4\ub9c8\ud2b8\uc2a4\ud1a0\uc5b4"
    private val namedScope = Regex("^((?:" + names + "" + names + "", RegexOption.IGNORE_CASE)
    private val name = Regex(names, RegexOption.IGNORE_CASE)
    private val scope = Regex("(?:\uc5ec\ub7ec|\uac01|\ub2e4\ub978)\\s*(?:\uc1fc\ud551\ubab0|\ub9c8\ucf13|\ud310\ub9e4\ucc98|\ubab0)(?:\ub4e4)?(?:\uc5d0\uc11c|\uc744|\ub97c|\uc758)?")
    private val compare = Regex("")
    private val conditions = Regex("", RegexOption.IGNORE_CASE)

    fun parse(text: String): Search? {
        // The whole trimmed request must match; its first group is the body that is searched for
        // stores and the product.
        val match = order.matchEntire(text.trim()) ?: return null
        val body = match.groupValues[1]
        val scopeMatch = namedScope.find(body)
        // Stores named in the request, or every market when none is named
        val stores = scopeMatch?.groupValues?.get(1)?.let { scope ->
            name.findAll(scope).map { store ->
                if (store.value == "\uc2a4\ub9c8\ud2b8\uc2a4\ud1a0\uc5b4") ""
                else if (store.value == "") ""
                else markets.first { it.equals(store.value, true) }
            }.distinct().toList()
        } ?: markets
        if (stores == listOf("")) return null
        // The store phrase is cut out of the body so that store names do not end up in the
        // product.
        var product = scopeMatch?.let { body.removeRange(it.range) } ?: body
        // Requests that carry extra conditions are rejected rather than searched.
        if (conditions.containsMatchIn(product)) return null
        product = product.replace(scope, " ")
            .replace(compare, " ").trim()
            .removeSuffix("").removeSuffix("").trim()
        product = product.replace(Regex(""), " ")
        // Only a product of 1 to 55 characters is accepted; anything else yields null.
        return product.takeIf { it.length in 1..55 && !it.contains("") }?.let { Search(it, stores) }
    }

    // Market of a product page URL, or null when the URL is not a recognised product page
    fun seller(url: String) = runCatching {
        val parsed = URI(url)
        // Only https URLs with no user info and no explicit port qualify; a URL that URI cannot
        // parse also ends as null through runCatching.
        if (parsed.scheme != "https" || parsed.rawUserInfo != null || parsed.port != -1) return@runCatching null
        val path = parsed.path.orEmpty()
        val rawQuery = parsed.rawQuery.orEmpty().split(*charArrayOf())
        when {
            parsed.host == "" && path.matches(Regex("/vp/products/\\d+/?")) &&
                listOf("itemId", "vendorItemId").all { key -> rawQuery.any { it.matches(Regex(key + "")) } } -> ""
            parsed.host in setOf("", "") && path.matches(Regex("/products/(?:m/|ma/)?\\d+/?")) -> ""
            parsed.host == "item.gmarket.co.kr" && path.equals("/Item", true) &&
                rawQuery.any { it.matches(Regex("(?i)goodscode=\\d+")) } -> ""
            parsed.host == "" && path.matches(Regex("(?i)/item(?:pages)?/\\d+/?")) -> ""
            parsed.host in setOf("smartstore.naver.com", "m.smartstore.naver.com", "brand.naver.com") &&
                path.matches(Regex("/[^/]+/products/\\d+/?")) -> ""
            else -> null
        }
    }.getOrNull()

    fun eligible(market: String, query: String, row: JSONObject) =
        seller(row.optString("url")) == market && relevant(query, row)

    fun relevant(query: String, row: JSONObject): Boolean {
        // The title is reduced to lowercase letters and digits, so "Galaxy S24 (256GB)" becomes
        // "galaxys24256gb", and each cleaned query word must appear in it as a substring.
        val title = row.optString("title").lowercase().filter(Char::isLetterOrDigit)
        // A missing price reads as 0, so it is rejected like any non-positive price.
        if (row.optBoolean("") || row.optInt("price") <= 0) return false
        val words = query.lowercase().split(Regex("")).map { it.filter(Char::isLetterOrDigit) }.filter(String::isNotBlank)
        return words.all(title::contains) && SearchAllMallsTool.modelMatches(query, row.optString("title"))
    }

    /**
     * For one market the URL is rebuilt as a mobile product page from the last path segment; other
     * URLs are returned unchanged.
     */
    fun productUrl(url: String) = if (seller(url) == "") "https://m.11st.co.kr/products/ma/${URI(url).path.trimEnd(*charArrayOf()).substringAfterLast('/')}" else url
    fun sameProduct(original: String, current: String): Boolean {
        // An original URL with no recognised market never matches; the current URL must resolve to
        // the same market and the same product key.
        val host = seller(original) ?: return false
        return seller(current) == host && identity(host, original) == identity(host, current)
    }
    // Product key taken from a URL of the given market
    private fun identity(host: String, url: String) = with(URI(url)) {
        // One market keys on the last path segment, another on the goodscode query value with the
        // last segment as fallback, and any other on the whole path.
        when (host) {
            "" -> path.trimEnd(*charArrayOf()).substringAfterLast('/')
            "" -> rawQuery.orEmpty().split(*charArrayOf()).firstOrNull { it.startsWith("goodscode=", true) }?.substringAfter('=')
                ?: path.trimEnd(*charArrayOf()).substringAfterLast('/')
            else -> path.trimEnd(*charArrayOf())
        }
    }
    fun checkoutHost(market: String, url: String) = runCatching {
        val parsed = URI(url)
        // Unknown markets and unparsable URLs give false.
        parsed.scheme == "https" && parsed.rawUserInfo == null && parsed.port == -1 && when (market) {
            "" -> parsed.host in setOf("order.pay.naver.com", "orders.pay.naver.com", "m.pay.naver.com", "pay.naver.com")
            "" -> parsed.host in setOf("", "", "")
            "" -> parsed.host in setOf("buy.gmarket.co.kr", "")
            else -> false
        }
    }.getOrDefault(false)
}
