/*
 * Manages a paid pro entitlement, keeping an installation ID, an order secret, a signed licence
 * and a time mark in private SharedPreferences, and calling a billing service with JSON over HTTPS
 * POST. start() creates or reuses the order secret and returns a checkout address. refresh(),
 * claimCode() and restore() then trade that secret for a licence from the entitlement endpoint.
 * Each licence passes verify(), which checks an RSA signature, the app identifiers, the validity
 * window and, when current use is required, the installation and the time mark. backup() writes
 * the secret and licence into a versioned JSON copy that restore() reads back.
 */
package store.tastyplay.clientday

import android.content.Context
import android.util.Base64
import android.util.Patterns
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.nio.ByteBuffer
import java.security.KeyFactory
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.UUID
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

class ProPurchase(context: Context) {
    private val prefs = context.getSharedPreferences("native-pro-purchase-v1", Context.MODE_PRIVATE)

    /**
     * The ID is created once per install. commit() writes synchronously and check() throws if it
     * fails, so no object is built with an ID that would differ on the next launch.
     */
    val installationId: String = prefs.getString("installationId", null) ?: run {
        val id = UUID.randomUUID().toString()
        check(prefs.edit().putString("installationId", id).commit()) { "Не удалось сохранить ID установки" }
        id
    }

    val ready: Boolean get() = "https://billing.example/apps-pay".startsWith("https://") && "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA2DM5tw2Xrm1d2RfZT1Iz/d5QjllXO8cRew6jub5axKR2Vb2NznFnuEYBFi68oYYSw2ZVJ3zhw6MBuHzXGX072bA9qM32pwKU3jYlGjsBkWZ4IQnP3VxIc/HDapCGCPH2vab/uAbZJhZUqaqByVcdNavqW4uSuYeAxM85GnQyTqC0hQJr+SGGFQDJ8hNmQ4RrXidHRWKlM2Xk4/9ELymX3j7rkDTanCvX3DO9YqSt5bwBlLurk1CrLIGXBhel8Zi/XJPZF1qIR2WOlcCtE9geiM8vCduHOGaL9p8p3YWeGukl4qXUHvH/FQv7N2MMsKyZTTATPdhyTEj8ntohQmpAjQIDAQAB".isNotBlank()

    fun active(): Boolean {
        if (!ready) return false
        // A missing licence returns false directly. Any parse, signature or time failure is caught
        // by runCatching and also gives false.
        return runCatching { verify(JSONObject(prefs.getString("licence", null) ?: return false), true); true }.getOrDefault(false)
    }

    fun hasOrder(): Boolean = prefs.getString("orderSecret", null) != null

    fun start(email: String, purchaseConsent: Boolean, dataConsent: Boolean): String {
        // Both consents must be true, or an IllegalArgumentException carries the user-facing
        // message.
        require(purchaseConsent && dataConsent) { "Подтвердите условия покупки и отдельное согласие на обработку данных" }
        require(email.length <= 254 && Patterns.EMAIL_ADDRESS.matcher(email).matches()) { "Укажите свою почту для покупки" }
        // An existing secret is reused so repeated checkouts keep one order. A new one is 32
        // random bytes, which give 43 unpadded URL-safe Base64 characters (256 bits / 6 rounds up
        // to 43), the exact length the later regexes demand.
        val secret = prefs.getString("orderSecret", null) ?: ByteArray(32).also { SecureRandom().nextBytes(it) }.let { Base64.encodeToString(it, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING) }
        // A new secret is saved before the network call, so it survives a failed or interrupted
        // request.
        if (prefs.getString("orderSecret", null) == null) check(prefs.edit().putString("orderSecret", secret).commit()) { "Не удалось сохранить заказ" }
        val response = request("/v1/checkout", JSONObject()
            .put("email", email).put("installationId", installationId)
            .put("expectedPriceRub", 399)
            .put("source", "store.tastyplay.clientday").put("orderSecret", secret)
            .put("purchaseConsent", purchaseConsent).put("dataConsent", dataConsent)
            .put("consentVersion", "2026-10-10"))
        val returnedSecret = response.getString("orderSecret")
        // The server must echo exactly the secret that was sent.
        require(returnedSecret == secret && returnedSecret.matches(Regex("[A-Za-z0-9_-]{43}"))) { "Некорректное подтверждение заказа" }
        val checkout = java.net.URL(response.getString("checkoutUrl"))
        require(checkout.protocol == "https" && (checkout.host == "lava.top" || checkout.host.endsWith(".lava.top")) && checkout.userInfo == null) { "Сервис вернул неизвестный адрес оплаты" }
        check(prefs.edit().putString("orderSecret", returnedSecret).commit()) { "Не удалось сохранить заказ" }
        return checkout.toString()
    }

    fun refresh() {
        // Works only after start(), claimCode() or restore() has stored a secret.
        val secret = prefs.getString("orderSecret", null) ?: error("Покупка не найдена. Выберите сохранённую копию покупки.")
        val response = request("/v1/entitlement", JSONObject().put("orderSecret", secret).put("installationId", installationId).put("source", "store.tastyplay.clientday"))
        // A revoked state deletes the stored licence, so active() turns false, and then the call
        // throws.
        if (response.optString("state") == "revoked") { prefs.edit().remove("licence").commit(); error("Доступ к покупке отозван после возврата или оспаривания платежа. Напишите в поддержку, если это ошибка.") }
        val licence = response.getJSONObject("licence")
        verify(licence, true)
        check(prefs.edit().putString("licence", licence.toString()).commit()) { "Не удалось сохранить подтверждение покупки" }
    }

    fun restore(bytes: ByteArray) {
        require(bytes.size <= 65_536) { "Копия покупки больше 64 КБ" }
        // A fresh CharsetDecoder reports malformed input, so invalid UTF-8 throws instead of being
        // silently replaced.
        val root = JSONObject(Charsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString())
        require(root.getString("format") == "native-pro-purchase" && root.getInt("version") == 1) { "Нужна копия покупки этого приложения" }
        val secret = root.getString("orderSecret")
        require(secret.matches(Regex("[A-Za-z0-9_-]{43}"))) { "Некорректная копия покупки" }
        val candidate = root.getJSONObject("licence")
        // The copied licence is checked without requireCurrent, so only its signature, identifiers
        // and window shape count. An expired copy or one from another device still proves
        // ownership before the server is asked for a fresh licence.
        verify(candidate, false)
        val response = request("/v1/entitlement", JSONObject().put("orderSecret", secret).put("installationId", installationId).put("source", "store.tastyplay.clientday"))
        require(response.optString("state") == "active") { "Покупка не активна" }
        val licence = response.getJSONObject("licence")
        verify(licence, true)
        // Secret and licence are saved in one commit, so neither is stored without the other.
        check(prefs.edit().putString("orderSecret", secret).putString("licence", licence.toString()).commit()) { "Не удалось восстановить покупку" }
    }

    fun claimCode(secret: String) {
        // Runs restore's server exchange with a typed code instead of a backup file.
        require(secret.matches(Regex("[A-Za-z0-9_-]{43}"))) { "Некорректный код доступа" }
        val response = request("/v1/entitlement", JSONObject().put("orderSecret", secret).put("installationId", installationId).put("source", "store.tastyplay.clientday"))
        require(response.optString("state") == "active") { "Код не активен" }
        val licence = response.getJSONObject("licence"); verify(licence, true)
        check(prefs.edit().putString("orderSecret", secret).putString("licence", licence.toString()).commit()) { "Не удалось сохранить доступ" }
    }

    fun backup(): ByteArray {
        require(active()) { "Сначала подтвердите покупку" }
        return JSONObject().put("format", "native-pro-purchase").put("version", 1).put("orderSecret", prefs.getString("orderSecret", null)).put("licence", JSONObject(prefs.getString("licence", null)!!)).toString().toByteArray(Charsets.UTF_8)
    }

    private fun request(path: String, data: JSONObject): JSONObject {
        require(ready) { "Оплата пока готовится к запуску" }
        // Redirects are off, so the response must come from this exact endpoint.
        val connection = (java.net.URL("https://billing.example/apps-pay" + path).openConnection() as HttpsURLConnection).apply {
            connectTimeout = 12_000; readTimeout = 20_000; instanceFollowRedirects = false; requestMethod = "POST"; doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=utf-8"); setRequestProperty("Accept", "application/json")
        }
        val body = data.toString().toByteArray(Charsets.UTF_8)
        // Fixed-length mode sends a Content-Length header and streams the body without extra
        // buffering.
        connection.setFixedLengthStreamingMode(body.size)
        try {
            connection.outputStream.use { it.write(body) }
            // Any non-2xx status becomes an IllegalArgumentException. 409, 423 and 429 get
            // specific messages, and other codes include the number.
            val code = connection.responseCode; if (code !in 200..299) throw IllegalArgumentException(when (code) {
                409 -> "Покупка ещё не подтверждена или данные заказа отличаются. Если оплатили, не платите повторно; попробуйте подтверждение позже или напишите в поддержку."
                423 -> "В покупке уже три установки. Напишите в поддержку, чтобы отключить прежнее устройство."
                429 -> "Слишком много запросов. Попробуйте чуть позже."
                else -> "Сервис оплаты временно недоступен. Код $code"
            })
            // The response body is capped at 131,072 bytes (128 KB) before JSON parsing.
            return JSONObject(String(connection.inputStream.use { it.readProLimited(131_072) }, Charsets.UTF_8))
        } finally { connection.disconnect() }
    }

    private fun verify(licence: JSONObject, requireCurrent: Boolean): JSONObject {
        val payload = licence.getString("payload")
        // The payload is limited to 8192 UTF-8 bytes.
        val raw = payload.toByteArray(Charsets.UTF_8); require(raw.size <= 8192) { "Слишком большая лицензия" }
        val key = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(Base64.decode("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA2DM5tw2Xrm1d2RfZT1Iz/d5QjllXO8cRew6jub5axKR2Vb2NznFnuEYBFi68oYYSw2ZVJ3zhw6MBuHzXGX072bA9qM32pwKU3jYlGjsBkWZ4IQnP3VxIc/HDapCGCPH2vab/uAbZJhZUqaqByVcdNavqW4uSuYeAxM85GnQyTqC0hQJr+SGGFQDJ8hNmQ4RrXidHRWKlM2Xk4/9ELymX3j7rkDTanCvX3DO9YqSt5bwBlLurk1CrLIGXBhel8Zi/XJPZF1qIR2WOlcCtE9geiM8vCduHOGaL9p8p3YWeGukl4qXUHvH/FQv7N2MMsKyZTTATPdhyTEj8ntohQmpAjQIDAQAB", Base64.DEFAULT)))
        val verifier = Signature.getInstance("SHA256withRSA").apply { initVerify(key); update(payload.toByteArray(Charsets.UTF_8)) }
        // The signature is URL-safe Base64 without padding. It covers the payload string exactly
        // as received, so the payload must be kept verbatim and not re-serialized.
        require(verifier.verify(licence.getString("signature").decode64())) { "Подпись покупки не подтверждена" }
        val data = JSONObject(payload)
        require(data.getString("issuer") == "rustore-native-pro-v1" && data.getString("product") == "store.tastyplay.clientday.pro.v1" && data.getString("app") == "store.tastyplay.clientday") { "Лицензия другого приложения" }
        // The parsed value is dropped. The call only rejects a licenceId that is not a UUID.
        UUID.fromString(data.getString("licenceId"))
        val issued = data.getLong("issuedAt")
        val valid = data.getLong("validUntil")
        // Times are epoch seconds, and the window may be at most 31 days (2,678,400 s). For
        // example, issued 1000 and valid 2,679,401 fail because the difference is 2,678,401.
        require(issued > 0 && valid > issued && valid - issued <= 31 * 24 * 60 * 60) { "Некорректный срок подтверждения" }
        if (requireCurrent) {
            val now = System.currentTimeMillis() / 1000
            // latestTime is the highest time seen so far. With a stored 5000 and a clock at 4000,
            // latest stays 5000, so a licence valid until 4500 is rejected even after the clock is
            // set back.
            val latest = maxOf(now, prefs.getLong("latestTime", 0))
            // issuedAt may lead latest by up to 300 s to allow for clock skew. The licence must
            // also name this installation.
            require(issued <= latest + 300 && valid > latest && data.getString("installationId") == installationId) { "Обновите подтверждение покупки через интернет" }
            // apply() saves the raised time mark asynchronously.
            prefs.edit().putLong("latestTime", latest).apply()
        }
        return data
    }

    private fun String.decode64() = Base64.decode(this, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)

    // Reads the whole stream, failing once more than `limit` bytes arrive
    private fun InputStream.readProLimited(limit: Int): ByteArray {
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(4096)
        while (true) {
            val read = read(buffer)
            if (read < 0) break
            // The check runs before the write, so a total of exactly limit bytes passes and one
            // byte more throws.
            require(out.size() + read <= limit) { "Ответ сервера слишком большой" }
            out.write(buffer, 0, read)
        }
        return out.toByteArray()
    }
}
