/*
 * Holds, in one object, the string names used as keys in serialized data and as request header
 * names, so callers share one spelling. Each is a const val, so it can also appear in annotations
 * and when branches.
 */
package ai.systema.serialize

object Keys {
  /**
   * These four follow the X- header style, and X-Forwarded-For is the standard header for a
   * client's originating address.
   */
  const val SystemaClientID = "X-Systema-Client-Id"
  const val SystemaAPIKey = "X-Api-Key"
  const val SystemaEnvironment = "X-Systema-Environment"
  const val ForwardedFor = "X-Forwarded-For"

  const val Extend = "extend"

  const val QueryParams = "queryParams"
  const val Payload = "payload"

  const val Result = "result"
  const val Results = "results"

  const val Id = "id"
  const val Brand = "brand"
  const val Currency = "currency"
  const val Description = "description"
  const val Image = "image"
  const val Images = "images"
  const val InStock = "in_stock"
  const val ItemGroupId = "item_group_id"
  const val Link = "link"
  const val Price = "price"
  const val Promotion = "promotion"
  const val SalePrice = "sale_price"
  const val Title = "title"
  const val Tags = "tags"

  /**
   * The rec id has two spellings, snake_case rec_id and camelCase recId, so pick the one the
   * target payload uses.
   */
  const val RecId = "rec_id"
  const val TrackerRecId = "recId"

  const val Attributes = "attributes"

  const val Size = "size"
  const val Total = "total"
  const val Facets = "facets"
  const val FacetsSize = "facets_size"
  const val Time = "time"
  const val PaginationTimestamp = "pagination_timestamp"
  const val ResultId = "result_id"
  const val Name = "name"
  const val Count = "count"
  const val Language = "language"
  const val Display = "display"
  const val DisplayVariants = "display_variants"
  const val Score = "score"
  const val Start = "start"
  const val Exclusion = "exclusion"

  const val Query = "query"
  const val Environment = "environment"
  const val UserId = "user_id"
  const val Filter = "filter"
  const val Text = "text"
  const val Category = "category"

  const val OnSaleOnly = "on_sale_only"
  const val InStockOnly = "in_stock_only"
  const val Meta = "meta"
  const val FID = "fid"
  const val SID = "sid"
  const val UID = "uid"

  const val Type = "type"
  const val Terms = "terms"
  const val DidYouMean = "did_you_mean"
  const val Categories = "categories"
  const val Products = "products"

  /**
   * Unlike most keys here these are camelCase, and editing any value renames that field wherever
   * it is written or read.
   */
  const val Fingerprint = "fingerprint"
  const val SessionId = "sessionId"

  const val SessionCreatedAt = "sessionCreatedAt"
  const val Values = "values"
}
