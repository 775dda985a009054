package ai.systema.endpoint

/**
 * Shared path constants for the Systema backend routes.
 */
object SystemaRoutes {

    /** Tenant config endpoint. */
    const val DynamicConfig = "v1/sdk/config"

    /** Behavior tracker. */
    const val Tracker = "v1/tracker"

    /** Recommendation: cart-side "related" strategy. */
    const val CartRelated = "v1/cart/related"

    /** Recommendation: cart-side "complementary" strategy. */
    const val CartComplementary = "v1/cart/complementary"

    /** Recommendation: product-side "related" strategy. */
    const val ProductRelated = "v1/product/related"

    /** Recommendation: product-side "complementary" strategy. */
    const val ProductComplementary = "v1/product/complementary"

    /** Recommendation: product-side "similar" strategy. */
    const val ProductSimilar = "v1/product/similar"

    /** Recommendation: category-side "trending" strategy. */
    const val CategoryTrending = "v1/category/trending"

    /** Recommendation: category-side "popular" strategy. */
    const val CategoryPopular = "v1/category/popular"

    /** Recommendation: site-wide "trending" strategy (no scope). */
    const val Trending = "v1/main/trending"

    /** Recommendation: site-wide "popular" strategy (no scope). */
    const val Popular = "v1/main/popular"

    /** Smart-search result page. */
    const val SmartSearch = "v1/smart-search"

    /** Smart-suggest autocomplete. */
    const val SmartSuggest = "v1/suggest"
}
