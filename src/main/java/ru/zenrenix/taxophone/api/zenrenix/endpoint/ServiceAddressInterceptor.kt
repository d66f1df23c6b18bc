/*
 * Rewrites the host and port of outgoing OkHttp requests. When resources define a client service
 * address that is non-empty and differs from the service address, every request goes to that
 * client address and port. Otherwise, if AddressStore enables a host-port override and the
 * request's last path segment is one of the two values from TaxophoneApiParamsKeeper, the
 * override's host and port are used. All other requests pass through unchanged. buildBaseUrl gives
 * the base URL built from resources alone.
 */
package ru.zenrenix.taxophone.api.zenrenix.endpoint

import okhttp3.Interceptor
import okhttp3.Response
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.TaxophoneApplication
import ru.zenrenix.taxophone.api.zenrenix.helpers.TaxophoneApiParamsKeeper
import ru.zenrenix.taxophone.core.address.AddressStore

class ServiceAddressInterceptor : Interceptor {

    /**
     * Computed once, on first use, and then compared with the last path segment of each request.
     */
    private val addressList: List<String> by lazy {
        listOf(
            TaxophoneApiParamsKeeper.getAddressesInRadiusRequest(),
            TaxophoneApiParamsKeeper.getAddressesLikeRequest()
        )
    }

    /** Задан отдельный клиентский адрес, отличный от сервисного */
    private val useClientAddress: Boolean by lazy { isClientAddressDistinct() }

    companion object {
        private fun isClientAddressDistinct(): Boolean {
            val clientServiceAddress = TaxophoneApplication.instance().getString(R.string.client_service_address)
            val serviceAddress = TaxophoneApplication.instance().getString(R.string.service_address)
            return clientServiceAddress != serviceAddress && clientServiceAddress.isNotEmpty()
        }
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()
        // A tag equal to the request itself is replaced by null, so the rebuilt request doesn't
        // keep the old request as its tag.
        val originalTag = originalRequest.tag()
        val requestTag = when (originalTag) {
            originalRequest -> null
            else -> originalTag
        }

        val (hostBuilder, portNumber) = when {
            isClientMode ->
                originalRequest.url().newBuilder().apply { host(serviceAddress) } to servicePort

            shouldUseHostPort(originalRequest.url().pathSegments().getLastAddressPart()) ->
                originalRequest.url().newBuilder().apply { host(host) } to port

            else -> return chain.proceed(originalRequest)
        }

        // Only the host and port change; the scheme, path and query come from the original URL.
        val newUrl = hostBuilder.port(portNumber).build()

        val newRequest = originalRequest.newBuilder().apply {
            url(newUrl)
            tag(requestTag)
        }.build()

        return chain.proceed(newRequest)
    }

    /**
     * Gives an empty string for null or empty segments, and that string matches no address name.
     */
    private fun List<String>?.getLastAddressPart(): String = if (isNullOrEmpty()) "" else last()

    private val isClientMode get() = useClientAddress

    private val servicePort
        get() = if (isClientMode) {
            TaxophoneApplication.instance().getString(R.string.client_service_port).trim().toInt()
        } else {
            TaxophoneApplication.instance().getString(R.string.service_port).trim().toInt()
        }

    private val serviceAddress
        get() = if (isClientMode) {
            TaxophoneApplication.instance().getString(R.string.client_service_address)
        } else {
            TaxophoneApplication.instance().getString(R.string.service_address)
        }


    fun buildBaseUrl(): String {
        val version = TaxophoneApplication.instance().getString(R.string.api_version)
        val address = TaxophoneApplication.instance().getString(R.string.service_address)
        val port = TaxophoneApplication.instance().getString(R.string.service_port)
        // Always uses the non-client address and port: version v1 with port 443 ends in
        // :443/taxi_caller_api/v1/.
        return "https://%1\$s:%2\$s/taxi_caller_api/%3\$s/".format(address, port, version)
    }

    private val addresses
        get() = addressList

    private fun shouldUseHostPort(url: String): Boolean =
        AddressStore.getInstance().isHostPortEnabled() && addresses.contains(url)

    private val port
        get() =
            AddressStore.getInstance().getHostPort().split(":").let {
                // Example: "h:8080" gives 8080 and "h:" gives 443. A plain "h" with no colon falls
                // back to servicePort, and host below then falls back to serviceAddress as well.
                when {
                    it.size == 1 -> servicePort
                    else -> it[1].trim().run { if (isNotEmpty()) toInt() else 443 }
                }
            }

    private val host
        get() =
            AddressStore.getInstance().getHostPort().split(":").let {
                when {
                    it.size == 1 -> serviceAddress
                    else -> it[0].trim()
                }
            }
}
