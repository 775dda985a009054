/*
 * Keeps Systema tracking data on views as string tags and holds the last page URL shared across
 * calls. Each setter resolves its tag id through the mapping and stores a string, and each getter
 * delegates to getSystemaTagVal, so a value written by a setter is read back by its paired getter.
 * The URL setters first pass their value through buildUrl. lastPageUrl is process-wide and marked
 * Volatile, so a write from one thread is seen by readers on other threads.
 */
package ai.systema.android

import ai.systema.model.SystemaClientID
import ai.systema.model.index.Product
import android.view.View

/**
 * Writes and reads the Systema tags of a [View]. A tag is a String stored with [View.setTag] under
 * the id that the app's tag mapping (`meta["TAG_MAPPING"]`) gives for the tag name.
 *
 * Getters give null for a null view, a tag name the mapping lacks, or a view without the tag.
 * Setters throw [IllegalArgumentException] naming the tag when the mapping lacks it.
 */
object SystemaTagger {
    /**
     * These names are the keys looked up in the tag mapping; the mapping must hold every name
     * whose setter is used, or that setter throws.
     */
    private const val ProductIdTag = "systema_product_id"
    private const val ProductPriceTag = "systema_product_price"
    private const val ProductCurrencyTag = "systema_product_currency"
    private const val RecIdTag = "systema_rec_id"
    // A product view's page is its product page, so the product URL and the page URL share one tag.
    private const val ProductUrlTag = "systema_product_url"
    private const val ReferrerUrlTag = "systema_referrer_url"
    /**
     * The result id and container URL tags are written on container views, not on product views.
     */
    private const val ResultIdTag = "systema_result_id"
    private const val ContainerUrlTag = "systema_container_url"
    private const val MonitoringEnabledTag = "systema_monitoring_enabled"
    private const val ObservedTag = "systema_observed"

    // The page URL of the last page view, sent as the referrer of the next event.
    @Volatile
    private var lastPageUrl: String = ""

    /**
     * @return the page URL of the last page view, or an empty string before any page view
     */
    fun getLastPageUrl(): String {
        return lastPageUrl
    }

    /**
     * Records the page URL of a page view, to be sent as the referrer of the next event.
     *
     * @param url the page URL
     */
    fun setLastPageUrl(url: String) {
        lastPageUrl = url
    }

    /**
     * View.setTag replaces any product id already stored on the view.
     */
    fun setProductId(productView: View, product: Product, tagMapping: Map<String, Int>) {
        setTag(productView, ProductIdTag, product.id, tagMapping)
    }

    fun getProductId(productView: View?, tagMapping: Map<String, Int>): String? {
        return getSystemaTagVal(productView, ProductIdTag, tagMapping)
    }

    /**
     * Tags the product price; a product without a price leaves no tag.
     */
    fun setProductPrice(productView: View, product: Product, tagMapping: Map<String, Int>) {
        // price?.toString() gives null for a missing price, and storing null also clears a price
        // left on a recycled view by an earlier product.
        setTag(productView, ProductPriceTag, product.price?.toString(), tagMapping)
    }

    fun getProductPrice(productView: View?, tagMapping: Map<String, Int>): String? {
        return getSystemaTagVal(productView, ProductPriceTag, tagMapping)
    }

    /**
     * Tags the product currency; a product without a currency leaves no tag.
     */
    fun setProductCurrency(productView: View, product: Product, tagMapping: Map<String, Int>) {
        // As with the price, a null currency clears any currency tagged earlier.
        setTag(productView, ProductCurrencyTag, product.currency, tagMapping)
    }

    fun getProductCurrency(productView: View?, tagMapping: Map<String, Int>): String? {
        return getSystemaTagVal(productView, ProductCurrencyTag, tagMapping)
    }

    fun setRecId(productView: View, product: Product, tagMapping: Map<String, Int>) {
        setTag(productView, RecIdTag, product.recId, tagMapping)
    }

    fun getRecId(productView: View?, tagMapping: Map<String, Int>): String? {
        return getSystemaTagVal(productView, RecIdTag, tagMapping)
    }

    /**
     * Tags the product page URL, built from the product link, which [getPageUrl] reads.
     */
    fun setProductUrl(productView: View, product: Product, tagMapping: Map<String, Int>, clientID: SystemaClientID) {
        setTag(productView, ProductUrlTag, buildUrl(product.link, clientID), tagMapping)
    }

    /**
     * Tags the page URL, the same tag that [setProductUrl] writes.
     */
    fun setPageUrl(pageView: View, pageUrl: String, tagMapping: Map<String, Int>, clientID: SystemaClientID) {
        // Page and product URLs share ProductUrlTag, so calling this on a product view replaces
        // its product URL.
        setTag(pageView, ProductUrlTag, buildUrl(pageUrl, clientID), tagMapping)
    }

    fun getPageUrl(pageView: View?, tagMapping: Map<String, Int>): String? {
        return getSystemaTagVal(pageView, ProductUrlTag, tagMapping)
    }

    fun setReferrerUrl(view: View, referrerUrl: String, tagMapping: Map<String, Int>) {
        // Stored as given, without going through buildUrl.
        setTag(view, ReferrerUrlTag, referrerUrl, tagMapping)
    }

    fun getReferrerUrl(view: View?, tagMapping: Map<String, Int>): String? {
        return getSystemaTagVal(view, ReferrerUrlTag, tagMapping)
    }

    fun setResultId(containerView: View, resultId: String, tagMapping: Map<String, Int>) {
        setTag(containerView, ResultIdTag, resultId, tagMapping)
    }

    fun getResultId(containerView: View?, tagMapping: Map<String, Int>): String? {
        return getSystemaTagVal(containerView, ResultIdTag, tagMapping)
    }

    /**
     * Tags the container URL, built from the result id of the recommendations it shows.
     */
    fun setContainerUrl(containerView: View, resultId: String, tagMapping: Map<String, Int>, clientID: SystemaClientID) {
        // Example: resultId "r-9" with clientID basic "shop" is stored with scheme https, host
        // shop and path /r-9.
        setTag(containerView, ContainerUrlTag, buildUrl(resultId, clientID), tagMapping)
    }

    fun getContainerUrl(containerView: View?, tagMapping: Map<String, Int>): String? {
        return getSystemaTagVal(containerView, ContainerUrlTag, tagMapping)
    }

    fun setMonitoringEnabled(view: View, tagMapping: Map<String, Int>, enabled: Boolean) {
        // Stored as "true" or "false"; hasMonitoringEnabled treats anything but "true", including
        // no tag at all, as disabled.
        setTag(view, MonitoringEnabledTag, enabled.toString(), tagMapping)
    }

    /**
     * @return true if the view is tagged as monitored
     */
    fun hasMonitoringEnabled(view: View?, tagMapping: Map<String, Int>): Boolean {
        return getSystemaTagVal(view, MonitoringEnabledTag, tagMapping) == "true"
    }

    fun setObserved(view: View, tagMapping: Map<String, Int>, observed: Boolean) {
        // setObserved(false) writes "false", and getObserved returns that string rather than null.
        setTag(view, ObservedTag, observed.toString(), tagMapping)
    }

    /**
     * @return "true" once the view has been reported as shown, or null before
     */
    fun getObserved(view: View?, tagMapping: Map<String, Int>): String? {
        return getSystemaTagVal(view, ObservedTag, tagMapping)
    }

    private fun setTag(view: View, tagName: String, value: String?, tagMapping: Map<String, Int>) {
        // Throws before the view is touched, so a missing mapping entry leaves the view unchanged.
        val tagId = tagMapping[tagName] ?: throw IllegalArgumentException("Tag mapping has no id for $tagName")
        view.setTag(tagId, value)
    }

    /**
     * Keeps a value that is already an absolute URL; otherwise builds one on the client's host:
     * `https://<clientID>/<value>`.
     */
    private fun buildUrl(value: String, clientID: SystemaClientID): String {
        // The pattern matches a URI scheme: a letter, then letters, digits, plus, dot or hyphen,
        // then a colon and two slashes. A value beginning with http or app+v2 followed by those
        // characters is kept as is, while a bare host-and-path value gets the client host
        // prefixed.
        if (Regex("^[A-Za-z][A-Za-z0-9+.-]*://").containsMatchIn(value)) return value
        // Leading slashes are trimmed so that exactly one separates host and path. Example: with
        // basic "shop", "//p/sh-001" becomes scheme https, host shop and path /p/sh-001.
        return "https://${clientID.basic}/${value.trimStart('/')}"
    }
}
