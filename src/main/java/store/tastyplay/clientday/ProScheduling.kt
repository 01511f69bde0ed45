/*
 * Finds the free time in one working day and shows a Compose screen that lists those gaps or saves
 * them, or a whole week of bookings, as PDF. availableWindows turns non-cancelled bookings into
 * busy intervals clipped to working hours and collects the gaps between them that are long enough
 * for the service. ProSchedulingScreen keeps the day, hours, duration text, mode and last error in
 * remembered state, and it recomputes the windows each time its body runs. Both PDF builders run
 * through exportPdf, which passes the bytes and a file name to onPdf or sets an error text. All
 * times are epoch milliseconds read in the system default zone.
 */
package store.tastyplay.clientday

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.TemporalAdjusters
import java.util.Locale
import kotlin.math.max
import kotlin.math.min

/**
 * Returns gaps in start order. Example: hours 9:00–19:00, 60 minutes, bookings 10:00–11:00 and
 * 10:30–12:00. The first busy interval starts 60 minutes after the cursor, so 9:00–10:00 is added
 * and the cursor moves to 11:00. The second starts before the cursor, so no gap is added and the
 * cursor moves to 12:00. The tail check then adds 12:00–19:00.
 */
fun availableWindows(
    bookings: List<Booking>,
    day: LocalDate,
    workFrom: LocalTime,
    workUntil: LocalTime,
    serviceMinutes: Int,
): List<OpenWindow> {
    // Both requires throw IllegalArgumentException. The screen checks the same bounds before it
    // calls this function.
    require(workUntil > workFrom)
    require(serviceMinutes in 15..720)
    val zone = ZoneId.systemDefault()
    val open = ArrayList<OpenWindow>()
    var cursor = day.atTime(workFrom).atZone(zone).toInstant().toEpochMilli()
    val end = day.atTime(workUntil).atZone(zone).toInstant().toEpochMilli()
    // Busy intervals clipped to working hours, walked in order to collect gaps long enough for the service
    bookings
        .filter { it.status != VisitStatus.CANCELLED && it.startsAt < end && it.endsAt > cursor }
        .map { OpenWindow(max(cursor, it.startsAt), min(end, it.endsAt)) }
        .sortedBy { it.from }
        .forEach {
            // A gap counts only if the next busy interval starts after the cursor and leaves at
            // least serviceMinutes in milliseconds. Overlapping or touching bookings leave no gap.
            if (it.from > cursor && it.from - cursor >= serviceMinutes * 60_000L) {
                open += OpenWindow(cursor, it.from)
            }
            // Taking the max stops the cursor moving back when a booking ends inside an earlier,
            // longer one. In that way overlapping bookings merge into one busy span.
            cursor = max(cursor, it.until)
        }
    // Adds the gap after the last busy interval. With no bookings, this is the only check, so the
    // whole working day becomes one window if it is long enough.
    if (end - cursor >= serviceMinutes * 60_000L) open += OpenWindow(cursor, end)
    return open
}

@Composable
fun ProSchedulingScreen(
    bookings: List<Booking>,
    onClose: () -> Unit,
    onPdf: (ByteArray, String) -> Unit,
) {
    val context = LocalContext.current
    var day by remember { mutableStateOf(LocalDate.now()) }
    var from by remember { mutableStateOf(LocalTime.of(9, 0)) }
    var until by remember { mutableStateOf(LocalTime.of(19, 0)) }
    var minutesText by remember { mutableStateOf("60") }
    // 0 shows the day's free windows and 1 shows the week export.
    var mode by remember { mutableIntStateOf(0) }
    var error by remember { mutableStateOf<String?>(null) }
    // Null when the text is empty or not a number. A null value makes valid false.
    val minutes = minutesText.toIntOrNull()
    // The nullable range check is false for null, so when valid is true, minutes is non-null. That
    // is what makes the !! calls below hold.
    val valid = until > from && minutes in 15..720
    val windows = if (valid) availableWindows(bookings, day, from, until, minutes!!) else emptyList()
    // The Monday on or before the chosen day. A Sunday maps to the Monday six days earlier.
    val week = day.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.SpaceBetween) {
            Text("Планирование PRO", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            TextButton(onClick = onClose) { Text("Закрыть") }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            FilterChip(mode == 0, { mode = 0 }, label = { Text("Окна дня") })
            FilterChip(mode == 1, { mode = 1 }, label = { Text("Неделя") })
        }
        OutlinedButton(
            onClick = { showDatePicker(context, day) { day = it } },
            modifier = Modifier.fillMaxWidth(),
        ) { Text(day.format(schedulingDate)) }
        if (mode == 0) {
            Text("Свободные окна", style = MaterialTheme.typography.headlineSmall)
            Text(
                "По записям и рабочему времени. Состоявшиеся визиты заняты, отменённые освобождают время. Новая запись не создаётся.",
            )
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                OutlinedButton(
                    onClick = { showTimePicker(context, from) { from = it } },
                    modifier = Modifier.weight(1f),
                ) { Text("С ${from.format(schedulingTime)}") }
                OutlinedButton(
                    onClick = { showTimePicker(context, until) { until = it } },
                    modifier = Modifier.weight(1f),
                ) { Text("До ${until.format(schedulingTime)}") }
            }
            OutlinedTextField(
                value = minutesText,
                onValueChange = { minutesText = it.take(3) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Длительность услуги, минут") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true,
            )
            if (!valid) {
                Text("Укажите рабочее время в пределах одного дня: окончание позже начала, услуга от 15 до 720 минут.", color = MaterialTheme.colorScheme.error)
            } else {
                Text("Подходящих интервалов: ${windows.size}", fontWeight = FontWeight.Bold)
                if (windows.isEmpty()) Text("В заданном рабочем времени нет интервала нужной длительности.")
                windows.forEach { item ->
                    Card(Modifier.fillMaxWidth()) {
                        Column(Modifier.padding(12.dp)) {
                            Text("${item.from.clock()}–${item.until.clock()} · ${item.minutes} мин", fontWeight = FontWeight.Bold)
                            // The latest start is the window end minus the service length. A
                            // 12:00–19:00 window with 60 minutes gives starts from 12:00 to 18:00.
                            Text("Можно начинать с ${item.from.clock()} до ${(item.until - minutes!! * 60_000L).clock()}")
                        }
                    }
                }
            }
            // Disabled while the input is invalid, so minutes is non-null inside the builder
            // lambda.
            OutlinedButton(
                onClick = {
                    exportPdf(context, onPdf, { error = it }, "client-day-windows-$day.pdf") {
                        schedulingWindowsPdf(day, from, until, minutes!!, windows)
                    }
                },
                enabled = valid,
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Сохранить окна PDF") }
        } else {
            Text("Расписание недели", style = MaterialTheme.typography.titleLarge)
            Text("С $week по ${week.plusDays(6)}. Все записанные визиты, включая отменённые, со статусом. Телефоны и заметки не включаются в PDF.")
            // The week export does not depend on the hours or duration, so this button stays
            // enabled.
            Button(
                onClick = {
                    exportPdf(context, onPdf, { error = it }, "client-day-week-$week.pdf") {
                        schedulingWeekPdf(bookings, week)
                    }
                },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Сохранить неделю PDF") }
            Text("PDF содержит имена клиентов и названия услуг. Вы сами выбираете файл и получателя. Сверяйте изменения записей перед передачей расписания.")
        }
        // One error line serves both modes. The next successful export clears it.
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}

/**
 * Requires the context to be a ComponentActivity. The build lambda runs inside runCatching, so an
 * exception from build, including a failed require, becomes the error text instead of a crash.
 */
private fun exportPdf(
    context: Context,
    onPdf: (ByteArray, String) -> Unit,
    setError: (String?) -> Unit,
    fileName: String,
    build: () -> ByteArray,
) {
    ProUi.guard(context as ComponentActivity, "Расписание PDF") {
        runCatching(build).onSuccess {
            // Clears any earlier error before the bytes are handed on.
            setError(null)
            onPdf(it, fileName)
        }.onFailure { setError("Не удалось подготовить PDF. Записи остались на устройстве.") }
    }
}

/**
 * DatePickerDialog counts months from zero. That is why one is subtracted going in and added back
 * in the callback.
 */
internal fun showDatePicker(context: Context, current: LocalDate, onPick: (LocalDate) -> Unit) {
    DatePickerDialog(
        context,
        { _, year, month, day -> onPick(LocalDate.of(year, month + 1, day)) },
        current.year,
        current.monthValue - 1,
        current.dayOfMonth,
    ).show()
}

/**
 * The final true selects the 24-hour picker, which matches the HH:mm formatter.
 */
internal fun showTimePicker(context: Context, current: LocalTime, onPick: (LocalTime) -> Unit) {
    TimePickerDialog(
        context,
        { _, hour, minute -> onPick(LocalTime.of(hour, minute)) },
        current.hour,
        current.minute,
        true,
    ).show()
}

fun schedulingWeekPdf(bookings: List<Booking>, monday: LocalDate): ByteArray {
    val sunday = monday.plusDays(6)
    // The dates are inclusive on both ends, Monday through Sunday. Every status is kept, including
    // cancelled.
    val rows = bookings
        .filter { it.date() >= monday && it.date() <= sunday }
        .sortedBy { it.startsAt }
    // There is a cap of 500 bookings in the exported week, and a larger week throws, which
    // exportPdf reports as a failure.
    require(rows.size <= 500)
    // use closes the writer after bytes() has produced the result.
    return SchedulingPdfWriter("Расписание недели", "$monday — $sunday · по записям на устройстве").use { writer ->
        writer.line("Отметки оплаты внесены вручную. Этот файл не подтверждает банковский платёж и не является бухгалтерским отчётом.")
        writer.gap()
        // Every one of the seven days gets a heading, even a day with no bookings.
        repeat(7) { offset ->
            val day = monday.plusDays(offset.toLong())
            writer.line(day.format(schedulingDate), bold = true)
            val dayRows = rows.filter { it.date() == day }
            if (dayRows.isEmpty()) writer.line("Записей нет")
            dayRows.forEach { booking ->
                val endTime = Instant.ofEpochMilli(booking.endsAt).atZone(ZoneId.systemDefault())
                // A visit that ends on a later date shows that date after the time. For example,
                // 23:00–01:00 gets the next day's date.
                val suffix = if (endTime.toLocalDate() != day) " (${endTime.toLocalDate()})" else ""
                writer.line("${booking.startsAt.clock()}–${booking.endsAt.clock()}$suffix · ${booking.client} · ${booking.service}")
                // The second line shows the duration, the price formatted by money(), the status
                // text and whether paidAt is set.
                writer.line(
                    "${booking.durationMinutes} мин · ${booking.priceKopeks.money()} · " +
                        "${visitStatus(booking.status)} · ${if (booking.paidAt != null) "оплата отмечена" else "без отметки оплаты"}",
                )
                writer.gap()
            }
            writer.gap()
        }
        writer.line("Имена клиентов и услуги — персональные данные. Передавайте PDF только выбранному вами получателю.")
        writer.bytes()
    }
}

/**
 * The windows are passed in, not recomputed. The requires repeat the bounds of availableWindows,
 * so the latest-start arithmetic below uses a valid length.
 */
fun schedulingWindowsPdf(day: LocalDate, from: LocalTime, until: LocalTime, serviceMinutes: Int, windows: List<OpenWindow>): ByteArray {
    require(until > from)
    require(serviceMinutes in 15..720)
    return SchedulingPdfWriter(
        "Свободные окна",
        "$day · ${from.format(schedulingTime)}–${until.format(schedulingTime)} · услуга $serviceMinutes мин",
    ).use { writer ->
        writer.line("По неотменённым записям приложения и заданному рабочему времени. Визиты и рабочий график в других календарях не учитываются.")
        writer.gap()
        if (windows.isEmpty()) writer.line("Подходящих интервалов нет")
        windows.forEach { item ->
            writer.line("${item.from.clock()}–${item.until.clock()} · ${item.minutes} мин", bold = true)
            // Same latest-start rule as on the screen: window end minus serviceMinutes.
            writer.line("Допустимое начало: ${item.from.clock()}–${(item.until - serviceMinutes * 60_000L).clock()}")
            writer.gap()
        }
        writer.line("Новая запись автоматически не создаётся. Расписание может измениться; сверяйте его перед записью клиента.")
        writer.bytes()
    }
}

/**
 * The when is exhaustive over the three constants. A new VisitStatus constant needs a branch here
 * before the code compiles.
 */
internal fun visitStatus(status: VisitStatus): String = when (status) {
    VisitStatus.PLANNED -> "Запланирован"
    VisitStatus.DONE -> "Состоялся"
    VisitStatus.CANCELLED -> "Отменён"
}

/**
 * Formats the day number with Russian month and weekday names.
 */
internal val schedulingDate: DateTimeFormatter = DateTimeFormatter.ofPattern("d MMMM, EEEE", Locale("ru"))
internal val schedulingTime: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")
/**
 * Reads epoch milliseconds in the same system zone that availableWindows uses, so window bounds
 * display as the hours that were entered.
 */
internal fun Long.clock(): String = Instant.ofEpochMilli(this).atZone(ZoneId.systemDefault()).format(schedulingTime)
