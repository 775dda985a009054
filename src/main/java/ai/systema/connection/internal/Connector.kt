/*
 * Connector wraps a Configuration, forwards each of its settings unchanged, and sends HTTP calls
 * to the endpoint host chosen by endpoint type. initialize must run first, because it sets
 * clientUser, which the request builder, the session refresh and getRequestUser all read. callApi
 * builds the request through httpRequestBuilder and then swaps in the host, protocol and port of
 * the chosen endpoint before sending. The injectSystemaSettings overloads fill the environment and
 * the current user into outgoing request payloads, and each one refreshes the stored session
 * first.
 */
package ai.systema.connection.internal

import ai.systema.configuration.Configuration
import ai.systema.configuration.Credentials
import ai.systema.configuration.DynamicConfigurationManager
import ai.systema.configuration.Impersonate
import ai.systema.configuration.SystemaKVStore
import ai.systema.connection.RequestOptions
import ai.systema.enums.EndpointType
import ai.systema.exception.SystemaApiException
import ai.systema.helper.SystemaDeviceManager
import ai.systema.helper.logging.SystemaLogLevel
import ai.systema.model.ClientUser
import ai.systema.model.config.DynamicConfig
import ai.systema.model.request.CartRecommendationRequest
import ai.systema.model.request.RecommendationRequest
import ai.systema.model.request.RequestUser
import ai.systema.model.request.SmartSearchRequest
import ai.systema.model.request.SmartSuggestRequest

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.statement.HttpStatement
import io.ktor.client.utils.EmptyContent
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.URLProtocol
import io.ktor.http.Url
import io.ktor.http.content.OutgoingContent
import io.ktor.http.contentType
import io.ktor.http.path
import io.ktor.util.InternalAPI
import io.ktor.util.reflect.typeInfo

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.datetime.Instant

/**
 * The [Connector] class is designed to facilitate communication with external APIs
 * while encapsulating specific functionalities for data processing and interaction management.
 * It implements the [Configuration] interface, allowing it to leverage various configuration
 * settings necessary for API calls, such as credentials, logging level, and network settings.
 */
class Connector(
    private val configuration: Configuration
): Configuration, DynamicConfigurationManager {
    /**
     * Suffix for the require messages below, giving for example "'user' should not be set already
     * in the request. SDK needs to set it."
     */
    private val reqSettingsErrMsg = "should not be set already in the request. SDK needs to set it."
    private lateinit var dynamicConfig: DynamicConfig
    private var lastRefreshedAt: Instant? = null
    private val configMutex = Mutex()

    /**
     * Set only by initialize; reading it earlier throws UninitializedPropertyAccessException, so
     * no request can be built or user injected before initialize.
     */
    internal lateinit var clientUser: ClientUser

    /**
     * Each override below reads the wrapped configuration on every access instead of keeping a
     * copy.
     */
    override val credentials: Credentials
        get() = configuration.credentials
    override val deviceManager: SystemaDeviceManager
        get() = configuration.deviceManager
    override val engine: HttpClientEngine?
        get() = configuration.engine
    override val hosts: Map<EndpointType, Url>
        get() = configuration.hosts
    override val httpClient: HttpClient
        get() = configuration.httpClient
    override val kvStore: SystemaKVStore
        get() = configuration.kvStore
    override val logLevel: SystemaLogLevel
        get() = configuration.logLevel

    /////////////////////////////////////////////////////////////////////////////////
    // call api
    @OptIn(InternalAPI::class)
    fun httpRequestBuilder(
        httpMethod: HttpMethod,
        path: String,
        protocol: URLProtocol?,
        requestOptions: RequestOptions?,
        body: Any?,
    ): HttpRequestBuilder {
        return HttpRequestBuilder().apply {
            url.path(path)
            // The protocol set here is only a default; callApi later replaces it with the endpoint
            // URL's protocol.
            url.protocol = protocol ?: URLProtocol.HTTPS
            method = httpMethod
            // A null body becomes EmptyContent. OutgoingContent is sent unchanged with no type
            // info. Any other value is tagged as Any? and sent as JSON by the client's serializer.
            if (body == null) {
                this.body = EmptyContent
                this.bodyType = null
            } else if (body is OutgoingContent) {
                this.body = body
                this.bodyType = null
            } else {
                this.body = body
                this.bodyType = typeInfo<Any?>()
                contentType(ContentType.Application.Json)
            }
            setCredentials(configuration.credentials)
            // Reads clientUser, so this fails unless initialize has completed.
            setFingerprint(clientUser.fingerprint)
            setRequestOptions(requestOptions)
        }
    }

    /**
     * T is reified so the response can be decoded into it at runtime. As a public inline function
     * it may only use public members, and hosts and httpRequestBuilder are public.
     */
    suspend inline fun <reified T> callApi(
        httpMethod: HttpMethod,
        endpointType: EndpointType,
        path: String,
        requestOptions: RequestOptions?,
        body: Any? = null,
    ): T {
        // A missing endpoint type fails here, before the try, so it surfaces as
        // IllegalStateException rather than SystemaApiException.
        val hostUrl = hosts[endpointType] ?: throw IllegalStateException("No API endpoints are available")
        val requestBuilder = httpRequestBuilder(
            httpMethod = httpMethod,
            path = path,
            protocol = URLProtocol.HTTPS,
            requestOptions = requestOptions,
            body = body,
        )
        // Only host, protocol and port come from the endpoint URL; the path stays the one given to
        // httpRequestBuilder. Ktor's Url.port yields the protocol default when no port was
        // written, so an HTTPS endpoint without a port sends to 443.
        requestBuilder.url.host = hostUrl.host
        requestBuilder.url.protocol = hostUrl.protocol
        requestBuilder.url.port = hostUrl.port
        // Failures in both sending and decoding the body into T are rethrown wrapped in
        // SystemaApiException; a cancellation of the caller passes through unwrapped.
        try {
            // execute reads the whole response, and body() then decodes it into T; any decoding
            // failure is wrapped like a send failure.
            val resp = HttpStatement(builder = requestBuilder, client = httpClient).execute()
            return resp.body()
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            throw SystemaApiException(exception)
        }
    }

    override suspend fun initialize(requestOptions: RequestOptions?) {
        // The user must exist before refreshDynamicConfig, because that call refreshes this user's
        // session.
        clientUser = Impersonate.clientUser(kvStore, deviceManager)
        refreshDynamicConfig()
    }

    /**
     * Ignores requestOptions and only refreshes the user's session through kvStore.
     */
    override suspend fun refreshDynamicConfig(requestOptions: RequestOptions?) {
        // refresh session regardless
        clientUser.refreshSession(kvStore)
    }

    override suspend fun prepDynamicRoute(
        endpointType: EndpointType,
        actionType: String,
    ): String {
        refreshDynamicConfig()
        TODO("Implement using dynamic config")
    }

    override suspend fun prepDynamicPayload(
        actionType: String,
    ): String {
        refreshDynamicConfig()
        TODO("Implement using dynamic config")
    }

    /**
     * A null payload becomes a fresh default request. The payload is changed in place and returned
     * as the same object. If the caller already set environment or user, require throws
     * IllegalArgumentException before anything is written.
     */
    internal suspend fun injectSystemaSettings(payload: RecommendationRequest?): RecommendationRequest {
        val req = payload ?: RecommendationRequest()
        require(req.environment == null) { "'environment' $reqSettingsErrMsg" }
        require(req.user == null) { "'user' $reqSettingsErrMsg" }
        req.environment = credentials.environment.value
        req.user = getRequestUser()
        return req
    }

    internal suspend fun injectSystemaSettings(payload: SmartSuggestRequest?): SmartSuggestRequest {
        // A missing suggest payload defaults to an empty query; the same checks and filling follow
        // as for recommendations.
        val req = payload ?: SmartSuggestRequest(query = "")
        require(req.environment == null) { "'environment' $reqSettingsErrMsg" }
        require(req.user == null) { "'user' $reqSettingsErrMsg" }
        req.environment = credentials.environment.value
        req.user = getRequestUser()
        return req
    }

    internal suspend fun injectSystemaSettings(payload: SmartSearchRequest?): SmartSearchRequest {
        // Same rule as above: the caller must leave environment and user null, and the SDK fills
        // both.
        val req = payload ?: SmartSearchRequest()
        require(req.environment == null) { "'environment' $reqSettingsErrMsg" }
        require(req.user == null) { "'user' $reqSettingsErrMsg" }
        req.environment = credentials.environment.value
        req.user = getRequestUser()
        return req
    }

    internal suspend fun injectSystemaSettings(payload: CartRecommendationRequest?): CartRecommendationRequest {
        // Same rule again for cart recommendations; a null payload becomes a default request.
        val req = payload ?: CartRecommendationRequest()
        require(req.environment == null) { "'environment' $reqSettingsErrMsg" }
        require(req.user == null) { "'user' $reqSettingsErrMsg" }
        req.environment = credentials.environment.value
        req.user = getRequestUser()
        return req
    }

    /**
     * Each call refreshes the session through kvStore before converting, so every injected request
     * refreshes it once.
     */
    internal suspend fun getRequestUser(): RequestUser {
        clientUser.refreshSession(kvStore)  // refresh session
        return clientUser.toRequestUser()
    }
}
