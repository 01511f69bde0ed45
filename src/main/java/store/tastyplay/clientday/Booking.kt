package store.tastyplay.clientday

import android.content.Context
import java.math.BigDecimal
import java.nio.ByteBuffer
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import org.json.JSONArray
import org.json.JSONObject

/**
 * One client visit. Times are epoch millis, the price is in kopeks, and paidAt is when the payment
 * mark was set (null without a mark).
 */
data class Booking(
    val id: String,
    val startsAt: Long,
    val endsAt: Long,
    val client: String,
    val service: String,
    val durationMinutes: Int,
    val priceKopeks: Long,
    val status: VisitStatus,
    val paidAt: Long?,
    val phone: String,
    val note: String,
) {
    /** The day the visit starts on, in the device zone. */
    fun date(): LocalDate = Instant.ofEpochMilli(startsAt).atZone(ZoneId.systemDefault()).toLocalDate()
}

/**
 * A free interval, from and until in epoch millis.
 */
data class OpenWindow(val from: Long, val until: Long) {
    val minutes: Long get() = (until - from) / 60_000
}

/** Kopeks shown as roubles, e.g. 150000 → «1500 ₽», 150050 → «1500,50 ₽». */
fun Long.money(): String = (if (this % 100 == 0L) "${this / 100}" else BigDecimal.valueOf(this, 2).toPlainString().replace('.', ',')) + " ₽"

/**
 * Keeps all bookings on the device as a JSON array in SharedPreferences.
 */
class BookingStore(context: Context) {
    private val prefs = context.getSharedPreferences("client-day-bookings-v1", Context.MODE_PRIVATE)

    fun all(): List<Booking> = bookingsFrom(JSONArray(prefs.getString("bookings", null) ?: "[]"))

    fun replace(bookings: List<Booking>) {
        // commit() is used so a failed write is reported instead of losing the change silently.
        check(prefs.edit().putString("bookings", bookingsJson(bookings).toString()).commit()) { "Не удалось сохранить записи" }
    }
}

private fun bookingsJson(bookings: List<Booking>) = JSONArray(bookings.map {
    JSONObject().put("id", it.id).put("startsAt", it.startsAt).put("endsAt", it.endsAt)
        .put("client", it.client).put("service", it.service).put("durationMinutes", it.durationMinutes)
        .put("priceKopeks", it.priceKopeks).put("status", it.status.name).put("paidAt", it.paidAt ?: JSONObject.NULL)
        .put("phone", it.phone).put("note", it.note)
})

private fun bookingsFrom(array: JSONArray) = List(array.length()) { index ->
    val it = array.getJSONObject(index)
    Booking(
        it.getString("id"), it.getLong("startsAt"), it.getLong("endsAt"), it.getString("client"), it.getString("service"),
        it.getInt("durationMinutes"), it.getLong("priceKopeks"), VisitStatus.valueOf(it.getString("status")),
        if (it.isNull("paidAt")) null else it.getLong("paidAt"), it.getString("phone"), it.getString("note"),
    )
}

/** The JSON copy of all bookings, with its format name and version at the top. */
fun bookingsBackup(bookings: List<Booking>): ByteArray = JSONObject().put("format", "client-day-bookings").put("version", 1)
    .put("bookings", bookingsJson(bookings)).toString(2).toByteArray(Charsets.UTF_8)

/** Reads a JSON copy; anything that is not such a copy throws. */
fun bookingsFromBackup(bytes: ByteArray): List<Booking> {
    val root = JSONObject(Charsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString())
    require(root.getString("format") == "client-day-bookings" && root.getInt("version") == 1) { "Нужна JSON-копия записей этого приложения" }
    return bookingsFrom(root.getJSONArray("bookings"))
}

/** All bookings as an RFC 4180 table, a header row first. */
fun bookingsCsv(bookings: List<Booking>): String {
    val rows = listOf(listOf("Дата", "Начало", "Окончание", "Клиент", "Услуга", "Минут", "Цена, ₽", "Статус", "Оплата", "Телефон", "Заметка")) +
        bookings.sortedBy { it.startsAt }.map {
            listOf(
                it.date().toString(), it.startsAt.clock(), it.endsAt.clock(), it.client, it.service, it.durationMinutes.toString(),
                BigDecimal.valueOf(it.priceKopeks, 2).toPlainString(), visitStatus(it.status), if (it.paidAt != null) "отмечена" else "",
                it.phone, it.note,
            )
        }
    return rows.joinToString("") { row ->
        row.joinToString(",") { field ->
            if (field.any { it == ',' || it == '"' || it == '\r' || it == '\n' }) "\"" + field.replace("\"", "\"\"") + "\"" else field
        } + "\r\n"
    }
}

/** The shown day's bookings as plain text for sharing. */
fun dayText(day: LocalDate, bookings: List<Booking>): String =
    (listOf(day.format(schedulingDate)) + bookings.map { "${it.startsAt.clock()}–${it.endsAt.clock()} · ${it.client} · ${it.service}" })
        .joinToString("\n")
