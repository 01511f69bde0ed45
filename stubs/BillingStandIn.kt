/*
 * STAND-IN for the seller's billing server (https://billing.example/apps-pay), which cannot be had
 * here. Used only in the Robolectric runs (tests and the start command), never built into the app:
 * robolectric.properties makes BillingStandInApplication the application, which hands the https
 * connections to that host to BillingStandIn; any other https address fails, so nothing goes to
 * the network. POST /v1/checkout echoes the orderSecret with a checkout address on a lava.top host;
 * POST /v1/entitlement always answers unpaid (HTTP 409). It never answers paid: there is no key
 * to sign a licence, and ProPurchase's licence check stays in force.
 */
package store.tastyplay.clientday.stubs

import android.app.Application
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import java.security.cert.Certificate
import java.util.UUID
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

class BillingStandInApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // The factory can be set once a JVM; later test applications find it in place.
        runCatching { URL.setURLStreamHandlerFactory { protocol -> if (protocol == "https") BillingHandler else null } }
    }
}

private object BillingHandler : URLStreamHandler() {
    override fun openConnection(url: URL): URLConnection =
        if (url.host == "billing.example") BillingStandIn(url) else throw IOException("No network in these runs: ${url.host}")
}

private class BillingStandIn(url: URL) : HttpsURLConnection(url) {
    private val body = ByteArrayOutputStream()
    private val reply by lazy {
        val request = JSONObject(body.toString(Charsets.UTF_8))
        when (url.path.removePrefix("/apps-pay")) {
            "/v1/checkout" -> 200 to JSONObject().put("orderSecret", request.getString("orderSecret"))
                .put("checkoutUrl", "https://app.lava.top/stand-in/${UUID.randomUUID()}").toString()
            "/v1/entitlement" -> 409 to JSONObject().put("state", "pending").toString()
            else -> 404 to "{}"
        }
    }

    override fun connect() {
        connected = true
    }
    override fun disconnect() {}
    override fun usingProxy() = false
    override fun getCipherSuite() = "stand-in"
    override fun getLocalCertificates(): Array<Certificate>? = null
    override fun getServerCertificates(): Array<Certificate> = emptyArray()
    override fun getOutputStream() = body
    override fun getResponseCode() = reply.first
    /**
     * Returns the body even for 409 and 404. HttpURLConnection throws on an error status and gives
     * the body through getErrorStream instead.
     */
    override fun getInputStream() = ByteArrayInputStream(reply.second.toByteArray(Charsets.UTF_8))
}
