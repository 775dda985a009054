/*
 * Connector wraps a Configuration and exposes its members, builds Ktor requests carrying
 * credentials, the device fingerprint and caller options, and runs them against the host
 * registered for each endpoint type. initialize must run first, because it sets clientUser, which
 * both request building and getRequestUser read. refreshDynamicConfig refreshes the client user's
 * session under a mutex, at most once per SystemaConstants.maxSessionDuration. The
 * injectSystemaSettings overloads fill environment and user into outgoing request payloads, and
 * reject payloads where the caller already set either one.
 */
package ai.systema.connection.internal

import ai.systema.configuration.Configuration
import ai.systema.configuration.DynamicConfigurationManager
import ai.systema.configuration.Impersonate
import ai.systema.connection.RequestOptions
import ai.systema.constants.SystemaConstants
import ai.systema.enums.EndpointType
import ai.systema.exception.SystemaApiException
import ai.systema.helper.logging.SystemaLogger
import ai.systema.model.ClientUser
import ai.systema.model.config.DynamicConfig
import ai.systema.model.request.CartRecommendationRequest
import ai.systema.model.request.RecommendationRequest
import ai.systema.model.request.RequestUser
import ai.systema.model.request.SmartSearchRequest
import ai.systema.model.request.SmartSuggestRequest

import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.complete
import io.ktor.http.HttpMethod
import io.ktor.http.URLProtocol
import io.ktor.util.reflect.typeInfo

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

/* Abstracts away the details of connecting to systema */
class Connector(
    private val configuration: Configuration
) : Configuration by configuration, DynamicConfigurationManager {

    /**
     * Appended after the field name, producing messages such as "'user' should not be set already
     * in the request. SDK needs to set it."
     */
    private val reqSettingsErrMsg = "should not be set already in the request. SDK needs to set it."

    /**
     * Assigned in initialize; reading it before that throws UninitializedPropertyAccessException,
     * so httpRequestBuilder and getRequestUser depend on initialize having run.
     */
    internal lateinit var clientUser: ClientUser

    @Suppress("unused")
    private var dynamicConfig: DynamicConfig? = null

    /**
     * Stays null until the first refresh, which makes the first refreshDynamicConfig call always
     * refresh.
     */
    private var lastRefreshedAt: Instant? = null

    /**
     * Lets only one coroutine at a time check and update lastRefreshedAt, so concurrent callers
     * cannot both see a stale time and both refresh.
     */
    private val configMutex = Mutex()

    fun httpRequestBuilder(
        httpMethod: HttpMethod,
        path: String,
        protocol: URLProtocol?,
        requestOptions: RequestOptions?,
        body: String?
    ): HttpRequestBuilder {
        // Protocol defaults to HTTPS when null; request options are applied after the body,
        // credentials and fingerprint.
        return HttpRequestBuilder().apply {
            url.path(path)
            url.protocol = protocol ?: URLProtocol.HTTPS
            method = httpMethod
            prepareBody(this, body)
            setCredentials(this, configuration.credentials)
            setFingerprint(this, clientUser.fingerprint)
            setRequestOptions(this, requestOptions)
        }
    }

    suspend inline fun <reified T>callApi(
        httpMethod: HttpMethod,
        endpointType: EndpointType,
        path: String,
        requestOptions: RequestOptions?,
        body: String? = null
    ): T {
        // hosts comes from the delegated Configuration; this throw sits outside the try block
        // below, so it reaches the caller unwrapped.
        val hostUrl = hosts[endpointType] ?: run {
            throw(IllegalStateException("No API endpoints are available"))
        }

        // Create request for systema endpoints
        val request = httpRequestBuilder(httpMethod, path, URLProtocol.HTTPS, requestOptions, body).apply {
            // point the request at the endpoint's host
            url.host = hostUrl.host
            // Replaces the HTTPS passed to httpRequestBuilder with the chosen host's own protocol
            // and port.
            url.protocol = hostUrl.protocol
            url.port = hostUrl.port
        }

        try {
            val statement = HttpStatement(request, httpClient)
            // The reified T picks the result. HttpStatement returns the request unexecuted, and
            // HttpResponse executes it. Any other type runs executeUnsafe and deserializes the
            // body into T.
            return when (T::class) {
                HttpStatement::class -> statement as T
                HttpResponse::class -> statement.execute() as T
                else -> {
                    val response = statement.executeUnsafe()
                    try {
                        response.call.receive(typeInfo<T>()) as T
                    } finally {
                        // Runs even if deserialization throws, so the response is always released.
                        response.complete()
                    }
                }
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown as is, so coroutine cancellation still works instead of
            // being wrapped in SystemaApiException.
            throw(e)
        } catch (e: Exception) {
            // Any other failure while building, executing or reading the call surfaces as
            // SystemaApiException.
            throw(SystemaApiException(e))
        }
    }

    /*
        Configuration Manager
     */
    override suspend fun initialize(requestOptions: RequestOptions?) {
        // using Impersonate default
        clientUser = Impersonate.clientUser(configuration.kvStore, configuration.deviceManager)
        // Runs after clientUser is set; since lastRefreshedAt is null at this point, this call
        // always refreshes the session.
        refreshDynamicConfig()
    }

    override suspend fun refreshDynamicConfig(requestOptions: RequestOptions?) {
        configMutex.withLock {
            // With a session length of 30 minutes and a refresh at minute 0, a call at minute 20
            // does nothing, while a call at minute 31 refreshes and resets the time. Because the
            // comparison is strict, a call at exactly the boundary also does nothing.
            if (lastRefreshedAt == null || lastRefreshedAt!! < (Clock.System.now() - SystemaConstants.maxSessionDuration)) {
                lastRefreshedAt = Clock.System.now()
                clientUser.refreshSession(kvStore)
                SystemaLogger.debug("Refreshed dynamic config at: $lastRefreshedAt")
            }
        }
    }

    override suspend fun prepDynamicRoute(endpointType: EndpointType, actionType: String): String {
        refreshDynamicConfig()
        // TODO: implement using dynamic config
        TODO("Implement using dynamic config")
    }

    override suspend fun prepDynamicPayload(actionType: String): String {
        refreshDynamicConfig()
        // TODO: implement using dynamic config
        TODO("Implement using dynamic config")
    }

    /*
        Request builders used to prepare each API request
     */
    internal suspend fun injectSystemaSettings(
        payload: RecommendationRequest?
    ): RecommendationRequest {
        // A null payload becomes a default request; a payload that already has environment or user
        // set is rejected with IllegalArgumentException.
        val req = payload ?: RecommendationRequest()
        req.environment?.let { throw IllegalArgumentException("'environment' $reqSettingsErrMsg") }
        req.user?.let { throw IllegalArgumentException("'user' $reqSettingsErrMsg") }
        req.apply {
            environment = credentials.environment.value
            user = getRequestUser()
        }
        return req
    }

    internal suspend fun injectSystemaSettings(
        payload: SmartSuggestRequest?
    ): SmartSuggestRequest {
        // Unlike the other overloads, the default here needs an explicit empty query.
        val req = payload ?: SmartSuggestRequest(query = "")
        req.environment?.let { throw IllegalArgumentException("'environment' $reqSettingsErrMsg") }
        req.user?.let { throw IllegalArgumentException("'user' $reqSettingsErrMsg") }
        req.apply {
            environment = credentials.environment.value
            user = getRequestUser()
        }
        return req
    }

    internal suspend fun injectSystemaSettings(
        payload: SmartSearchRequest?
    ): SmartSearchRequest {
        val req = payload ?: SmartSearchRequest()
        req.environment?.let { throw IllegalArgumentException("'environment' $reqSettingsErrMsg") }
        req.user?.let { throw IllegalArgumentException("'user' $reqSettingsErrMsg") }
        req.apply {
            environment = credentials.environment.value
            user = getRequestUser()
        }
        return req
    }

    internal suspend fun injectSystemaSettings(
        payload: CartRecommendationRequest?
    ): CartRecommendationRequest {
        val req = payload ?: CartRecommendationRequest()
        req.environment?.let { throw IllegalArgumentException("'environment' $reqSettingsErrMsg") }
        req.user?.let { throw IllegalArgumentException("'user' $reqSettingsErrMsg") }
        req.apply {
            environment = credentials.environment.value
            user =  getRequestUser()
        }
        return req
    }

    /**
     * Refreshes the session on every call, regardless of the lastRefreshedAt throttle, then
     * converts the client user for the payload.
     */
    internal suspend fun getRequestUser(): RequestUser {
        clientUser.refreshSession(kvStore)
        return clientUser.toRequestUser()
    }
}
