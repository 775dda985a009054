/*
 * Relative endpoint paths under the v1 API prefix, covering SDK config, tracking, product and
 * category recommendations, main listings, search and suggestions, each written without a leading
 * slash.
 */
package ai.systema.endpoint

const val RouteDynamicConfig = "v1/sdk/config"
const val RouteTracker = "v1/tracker"
const val RouteProductRelated = "v1/product/related"
const val RouteProductComplementary = "v1/product/complementary"
const val RouteProductSimilar = "v1/product/similar"
const val RouteCategoryTrending = "v1/category/trending"
const val RouteCategoryPopular = "v1/category/popular"
const val RouteTrending = "v1/main/trending"
const val RoutePopular = "v1/main/popular"
const val RouteSmartSearch = "v1/smart-search"
const val RouteSmartSuggest = "v1/suggest"
