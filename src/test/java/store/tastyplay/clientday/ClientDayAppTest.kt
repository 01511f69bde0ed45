package store.tastyplay.clientday

import android.app.Activity
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import java.time.LocalDate
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ClientDayAppTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val folder = TemporaryFolder()
    private val today = LocalDate.now()

    private fun click(text: String) {
        rule.onNodeWithText(text).performScrollTo().performClick()
    }

    private fun add(client: String, service: String, price: String, hour: Int = 10) {
        click("+ Записать")
        click("10:00")
        (ShadowDialog.getLatestDialog() as TimePickerDialog).apply { updateTime(hour, 0) }.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        rule.onNodeWithText("Клиент *").performTextInput(client)
        rule.onNodeWithText("Услуга *").performTextInput(service)
        rule.onNodeWithText("Цена, ₽").performTextInput(price)
        click("Сохранить запись")
    }

    private fun listed(): List<String> = rule.onAllNodesWithText("–", substring = true, useUnmergedTree = true)
        .fetchSemanticsNodes().map { it.config[SemanticsProperties.Text].joinToString() }

    private fun seed(vararg bookings: Booking) {
        BookingStore(rule.activity).replace(bookings.toList())
        rule.activityRule.scenario.recreate()
    }

    private fun booking(client: String, day: LocalDate, hour: Int): Booking {
        val start = day.atTime(hour, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        return Booking("$client-$hour", start, start + 3_600_000, client, "Стрижка", 60, 150_050, VisitStatus.DONE, start, "+7 900", "")
    }

    /** The answer of the system's file picker to the activity's latest request. */
    private fun pick(file: File) {
        val request = shadowOf(rule.activity).nextStartedActivityForResult
        shadowOf(rule.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        rule.waitForIdle()
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun startsOnTodayAndMovesByDays() {
        rule.onNodeWithText(today.format(schedulingDate)).assertExists()
        rule.onNodeWithText("На этот день записей нет.").assertExists()
        File("target/client-day.png").outputStream().use {
            val view = rule.activity.window.decorView
            Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).apply { view.draw(Canvas(this)) }
                .compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        click("Далее ›")
        click("Далее ›")
        click("‹ Назад")
        rule.onNodeWithText(today.plusDays(1).format(schedulingDate)).assertExists()
    }

    @Test
    fun addsEditsMarksAndDeletesBookings() {
        add("Борис", "Стрижка", "1500")
        add("Анна", "Маникюр", "1200,50", hour = 9)
        assertEquals(listOf("09:00–10:00 · Анна", "10:00–11:00 · Борис"), listed())
        rule.onNodeWithText("Маникюр · 1200,50 ₽", useUnmergedTree = true).assertExists()
        rule.onNodeWithText("Стрижка · 1500 ₽", useUnmergedTree = true).assertExists()

        click("+ Записать")
        rule.onNodeWithText("Услуга *").performTextInput("Стрижка")
        click("Сохранить запись")
        rule.onNodeWithText("Укажите клиента и услугу").assertExists()
        rule.onNodeWithText("Клиент *").performTextInput("Вера")
        rule.onNodeWithText("Минут").performTextReplacement("час")
        click("Сохранить запись")
        rule.onNodeWithText("Минуты и цена указываются числами").assertExists()
        click("← Назад")
        assertEquals(2, listed().size)

        rule.onNodeWithText("10:00–11:00 · Борис", useUnmergedTree = true).performClick()
        rule.onNodeWithText("Минут").performTextReplacement("90")
        click("Оплата отмечена")
        click("Состоялся")
        click("Сохранить запись")
        assertEquals(listOf("09:00–10:00 · Анна", "10:00–11:30 · Борис"), listed())
        rule.onNodeWithText("Состоялся · оплата отмечена", useUnmergedTree = true).assertExists()

        rule.onNodeWithText("09:00–10:00 · Анна", useUnmergedTree = true).performClick()
        click("Удалить запись")
        rule.onNodeWithText("Удалить запись?").assertExists()
        rule.onNodeWithText("Отмена").performClick()
        click("← Назад")
        assertEquals(2, listed().size)
        rule.onNodeWithText("09:00–10:00 · Анна", useUnmergedTree = true).performClick()
        click("Удалить запись")
        rule.onNodeWithText("Удалить").performClick()
        assertEquals(listOf("10:00–11:30 · Борис"), listed())

        rule.activityRule.scenario.recreate()
        assertEquals(listOf("10:00–11:30 · Борис"), listed())
    }

    @Test
    fun sharesTheShownDay() {
        seed(booking("Анна", today, 9), booking("Борис", today, 11), booking("Вера", today.plusDays(1), 9))
        click("Поделиться")
        val chooser = shadowOf(rule.activity).nextStartedActivity
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals(
            "${today.format(schedulingDate)}\n09:00–10:00 · Анна · Стрижка\n11:00–12:00 · Борис · Стрижка",
            send.getStringExtra(Intent.EXTRA_TEXT),
        )
    }

    @Test
    fun savesAndRestoresTheJsonCopy() {
        val all = listOf(booking("Анна", today, 9), booking("Борис", today, 11), booking("Вера", today.plusDays(1), 9))
        seed(*all.toTypedArray())
        val copy = folder.newFile("copy.json")
        click("Сохранить JSON-копию")
        pick(copy)
        seed()
        val other = folder.newFile("other.json").apply { writeText("""{"format":"native-pro-purchase","version":1}""") }
        click("Восстановить JSON-копию")
        pick(other)
        assertEquals("Файл не является JSON-копией записей. Записи не изменены.", ShadowToast.getTextOfLatestToast())
        assertEquals(emptyList<Booking>(), BookingStore(rule.activity).all())

        click("Восстановить JSON-копию")
        pick(copy)
        rule.onNodeWithText("Восстановить копию?").assertExists()
        rule.onNodeWithText("Заменить").performClick()
        assertEquals(all, BookingStore(rule.activity).all())
        assertEquals(listOf("09:00–10:00 · Анна", "11:00–12:00 · Борис"), listed())
    }

    @Test
    fun exportsTheCsvTable() {
        seed(booking("Анна \"Мастер\", мл.", today, 9))
        val table = folder.newFile("table.csv")
        click("Выгрузить таблицу CSV")
        pick(table)
        assertEquals(
            "Дата,Начало,Окончание,Клиент,Услуга,Минут,\"Цена, ₽\",Статус,Оплата,Телефон,Заметка\r\n" +
                "$today,09:00,10:00,\"Анна \"\"Мастер\"\", мл.\",Стрижка,60,1500.50,Состоялся,отмечена,+7 900,\r\n",
            table.readText(),
        )
    }

    @Test
    fun showsThePrivacyPolicy() {
        click("Политика конфиденциальности")
        rule.onNodeWithText("только на этом устройстве", substring = true).assertExists()
        click("← Назад")
        rule.onNodeWithText("+ Записать").assertExists()
    }
}
