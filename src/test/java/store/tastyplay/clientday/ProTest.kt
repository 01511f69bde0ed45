/*
 * Robolectric tests for the scheduling features, run through the Compose rule on MainActivity.
 * They cover the free-window calculation, the locked PRO button, the scheduling screen, both PDF
 * exports and every button of the PRO purchase dialog. The helpers build bookings on a fixed day,
 * format windows the way the screen shows them, read PDF text and page counts back with PDFBox,
 * and walk the dialog's view tree. The billing replies in these runs never report payment, so the
 * purchase test ends with the licence still inactive.
 */
package store.tastyplay.clientday

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import java.io.File
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import org.apache.pdfbox.Loader
import org.apache.pdfbox.text.PDFTextStripper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ProTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val folder = TemporaryFolder()
    /**
     * A Tuesday, so day.minusDays(1) is Monday 14 December, which the week PDF headings expect.
     */
    private val day = LocalDate.of(2026, 12, 15)

    private fun booking(from: String, until: String, status: VisitStatus = VisitStatus.PLANNED, on: LocalDate = day): Booking {
        // Times are read in the system zone as epoch millis, so the tested code must use the same
        // zone to print 10:00 back.
        val start = on.atTime(LocalTime.parse(from)).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        val end = on.atTime(LocalTime.parse(until)).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        // The id is the date plus the start time, and the length in minutes comes from the millis:
        // 10:00–11:00 gives 3_600_000 / 60_000 = 60. The week PDF renders the price 150_000 as
        // 1500 ₽.
        return Booking("$on$from", start, end, "Анна", "Стрижка", ((end - start) / 60_000).toInt(), 150_000, status, null, "", "")
    }

    /**
     * Uses working hours 09:00–19:00 and renders each window as "HH:MM–HH:MM · N мин".
     */
    private fun windows(vararg bookings: Booking, minutes: Int = 60) =
        availableWindows(bookings.toList(), day, LocalTime.of(9, 0), LocalTime.of(19, 0), minutes)
            .map { "${it.from.clock()}–${it.until.clock()} · ${it.minutes} мин" }

    /**
     * Returns the extracted text paired with the page count, and closes the loaded document.
     */
    private fun text(pdf: ByteArray) = Loader.loadPDF(pdf).use { PDFTextStripper().getText(it) to it.numberOfPages }

    /**
     * Depth-first list of this view and all of its descendants.
     */
    private fun View.views(): List<View> =
        listOf(this) + ((this as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { group.getChildAt(it).views() } } ?: emptyList())

    private inline fun <reified T : View> View.all(): List<T> = views().filterIsInstance<T>()

    @Test
    fun freeWindowsSkipCancelledShortAndOverlappingTime() {
        // The cancelled 12:00–12:30 booking is ignored. Busy 10–11, 13:30–14 and 14:30–15 leave
        // 14:00–14:30, which at 30 minutes is shorter than 60 and is dropped.
        assertEquals(
            listOf("09:00–10:00 · 60 мин", "11:00–13:30 · 150 мин", "15:00–19:00 · 240 мин"),
            windows(booking("10:00", "11:00"), booking("12:00", "12:30", VisitStatus.CANCELLED), booking("14:30", "15:00"), booking("13:30", "14:00")),
        )
        // Overlapping bookings 10–12 and 10:30–11 act as one busy span, so the next gap opens at
        // 12:00.
        assertEquals(listOf("09:00–10:00 · 60 мин", "12:00–19:00 · 420 мин"), windows(booking("10:00", "12:00"), booking("10:30", "11:00")))
        // A 5-minute service is outside the 15–720 range the screen reports, so the call must
        // fail.
        assertTrue(runCatching { windows(minutes = 5) }.isFailure)
    }

    @Test
    fun proButtonStaysBehindTheLicence() {
        // Without a licence the button shows a toast and the PRO dialog, and the scheduling screen
        // never opens.
        rule.onNodeWithText("Свободные окна и PDF · PRO").performScrollTo().performClick()
        assertEquals("Свободные окна — функция PRO", ShadowToast.getTextOfLatestToast())
        assertEquals("Клиентский день PRO", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        rule.onNodeWithText("Планирование PRO").assertDoesNotExist()
    }

    @Test
    fun schedulingScreenListsWindowsAndTheWeek() {
        var closed = false
        val today = LocalDate.now()
        rule.activity.setContent {
            // The first callback records closing. The second callback is ignored here.
            ProSchedulingScreen(listOf(booking("10:00", "11:00", on = today), booking("12:00", "12:30", VisitStatus.CANCELLED, today)), { closed = true }, { _, _ -> })
        }
        // Today's cancelled booking frees its time, leaving 09–10 and 11–19. The latest start of
        // 18:00 is 19:00 minus the 60-minute default.
        rule.onNodeWithText("Подходящих интервалов: 2").assertExists()
        rule.onNodeWithText("11:00–19:00 · 480 мин").assertExists()
        rule.onNodeWithText("Можно начинать с 11:00 до 18:00").assertExists()
        rule.onNodeWithText("60").performTextReplacement("5")
        rule.onNodeWithText("услуга от 15 до 720 минут", substring = true).assertExists()
        rule.onNodeWithText("Неделя").performClick()
        // dayOfWeek.value is 1 for Monday; on a Wednesday (3) this steps back 2 days.
        val monday = today.minusDays(today.dayOfWeek.value - 1L)
        rule.onNodeWithText("С $monday по ${monday.plusDays(6)}", substring = true).assertExists()
        rule.onNodeWithText("Закрыть").performClick()
        assertTrue(closed)
    }

    @Test
    fun writesTheWeekAndWindowsPdfs() {
        val wednesday = day.plusDays(1)
        // The week starts the Monday before day. Monday has no bookings and shows "Записей нет",
        // and Wednesday's booking is DONE.
        val (week, pages) = text(schedulingWeekPdf(listOf(booking("10:00", "11:00"), booking("12:00", "13:00", VisitStatus.DONE, wednesday)), day.minusDays(1)))
        listOf("Расписание недели", "14 декабря, понедельник", "15 декабря, вторник", "Записей нет", "10:00–11:00 · Анна · Стрижка",
            "60 мин · 1500 ₽ · Состоялся · без отметки оплаты", "Клиентский день PRO · 1").forEach { assertTrue(it, week.contains(it)) }
        assertEquals(1, pages)
        // 25 bookings cycle through hours 08–17, all on day, and need a second page.
        val many = (0 until 25).map { booking("%02d:00".format(it % 10 + 8), "%02d:30".format(it % 10 + 8)) }
        assertEquals(2, text(schedulingWeekPdf(many, day.minusDays(1))).second)
        // 500 bookings two weeks earlier fall outside the week and add no pages.
        val earlier = (0 until 500).map { booking("10:00", "11:00", on = day.minusWeeks(2)) }
        assertEquals(1, text(schedulingWeekPdf(earlier + booking("10:00", "11:00"), day.minusDays(1))).second)
        val found = availableWindows(listOf(booking("10:00", "11:00")), day, LocalTime.of(9, 0), LocalTime.of(19, 0), 60)
        // Destructuring keeps only the text. The 09–10 window fits exactly one 60-minute start,
        // 09:00.
        val (windows) = text(schedulingWindowsPdf(day, LocalTime.of(9, 0), LocalTime.of(19, 0), 60, found))
        listOf("Свободные окна", "09:00–10:00 · 60 мин", "Допустимое начало: 09:00–09:00", "11:00–19:00 · 480 мин", "Допустимое начало: 11:00–18:00")
            .forEach { assertTrue(it, windows.contains(it)) }
    }

    @Test
    fun proDialogButtonsReachTheirMessages() {
        val activity = rule.activity
        // Shown on the UI thread, then the rule idles before the dialog is looked up.
        activity.runOnUiThread { ProUi.show(activity) }
        rule.waitForIdle()
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        val root = dialog.window!!.decorView
        fun press(text: String) = root.all<TextView>().first { it.text.toString() == text }.performClick()
        // Polls up to 200 times, idling the main looper and sleeping 50 ms each time, so status
        // text posted back later is still seen. It fails after roughly ten seconds.
        fun status(expected: String) {
            repeat(200) {
                shadowOf(Looper.getMainLooper()).idle()
                if (root.all<TextView>().any { it.text.startsWith(expected) }) return
                Thread.sleep(50)
            }
            throw AssertionError("no status: $expected")
        }
        fun started(): Intent = shadowOf(activity).nextStartedActivity

        press("Проверить оплату")
        status("Покупка не найдена. Выберите сохранённую копию покупки.")
        press("Сохранить копию покупки")
        status("Сначала подтвердите покупку")
        press("Восстановить покупку из файла")
        val request = shadowOf(activity).nextStartedActivityForResult
        // The file carries the bookings-copy format, not a purchase copy, so the restore rejects
        // it.
        val copy = folder.newFile("copy.json").apply { writeText("""{"format":"client-day-bookings","version":1}""") }
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(copy)))
        status("Нужна копия покупки этого приложения")
        // "short" fails the code format check. Forty-three characters pass it but find no
        // confirmed purchase.
        for ((code, message) in listOf("short" to "Некорректный код доступа", "A".repeat(43) to "Покупка ещё не подтверждена")) {
            press("Код доступа")
            val ask = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
            ask.window!!.decorView.all<EditText>().single().setText(code)
            ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            status(message)
        }
        press("Написать в поддержку")
        assertEquals("mailto:support@shop.example", started().data.toString())
        press("Условия покупки")
        assertEquals("shop.example", started().data!!.host)

        // Pay checks, in order, that the terms box is ticked and that the mail address is valid.
        val pay = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        pay.performClick()
        status("Перед оплатой прочитайте условия покупки и подтвердите их")
        root.all<CheckBox>().forEach { it.isChecked = true }
        root.all<EditText>().single().setText("не почта")
        pay.performClick()
        status("Укажите свою почту для покупки")
        root.all<EditText>().single().setText("client@example.com")
        pay.performClick()
        status("Страница Lava открыта. После оплаты вернитесь в приложение и нажмите «Проверить оплату».")
        assertTrue(started().data!!.host!!.endsWith(".lava.top"))
        // Pausing and resuming the activity brings the status from a payment check on return,
        // which the billing replies leave unconfirmed.
        rule.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        status("Покупка ещё не подтверждена или данные заказа отличаются. Если оплатили, не платите повторно; попробуйте подтверждение позже или напишите в поддержку.")
        assertFalse(ProPurchase(activity).active())
    }
}
