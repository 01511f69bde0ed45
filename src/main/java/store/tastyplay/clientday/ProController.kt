/*
 * Builds and drives an in-app dialog for unlocking paid features: paying, checking payment, saving
 * or restoring a purchase backup file, and entering an access code. Each long operation goes
 * through work(), which allows one job at a time, runs it on a single background thread and posts
 * the result string back to the UI. The result appears in the dialog's status line while the
 * dialog is open, otherwise as a toast. After the checkout page is opened, the lifecycle observer
 * starts a payment check automatically when the activity resumes.
 */
package store.tastyplay.clientday

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.text.InputType
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import java.io.ByteArrayOutputStream
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Диалог PRO: оплата, проверка оплаты, копия покупки и код доступа.
 * Долгие операции выполняются по одной в фоновом потоке.
 */
class ProController(private val activity: ComponentActivity) : DefaultLifecycleObserver {
    /**
     * A single thread runs the jobs one after another, so the purchase object is never used by two
     * jobs at once.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Set by work() before a job is queued and cleared on the UI thread after it ends, so a second
     * tap is refused rather than queued.
     */
    private val busy = AtomicBoolean(false)
    private val purchase = ProPurchase(activity)
    private var status: TextView? = null
    /**
     * Set just before the checkout page opens; the next onResume consumes it and starts one
     * payment check.
     */
    private var returnedFromCheckout = false

    /**
     * The picker suggests the file name passed to save.launch; a null uri means the user
     * cancelled, and nothing runs.
     */
    private val save = activity.registerForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
        if (uri != null) work("Сохраняем копию покупки…") {
            val data = purchase.backup()
            // A null stream raises an error whose message work() shows as the result.
            activity.contentResolver.openOutputStream(uri, "w")?.use { it.write(data) } ?: error("Не удалось открыть файл")
            "Копия покупки сохранена. Храните её в личной папке."
        }
    }
    /**
     * Reads the chosen file into memory in 4096-byte chunks before handing the bytes to
     * purchase.restore.
     */
    private val restore = activity.registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) work("Восстанавливаем покупку…") {
            val data = activity.contentResolver.openInputStream(uri)?.use { input ->
                val out = ByteArrayOutputStream()
                val buffer = ByteArray(4096)
                while (true) {
                    val count = input.read(buffer)
                    if (count < 0) break
                    // The size is checked before each write. Sixteen full reads reach exactly
                    // 65536 bytes and pass; one more byte makes 65537, and require throws, so that
                    // message becomes the status.
                    require(out.size() + count <= 64 * 1024) { "Копия покупки слишком большая" }
                    out.write(buffer, 0, count)
                }
                out.toByteArray()
            } ?: error("Не удалось открыть копию")
            purchase.restore(data)
            "Покупка восстановлена. PRO открыт."
        }
    }

    /**
     * Registers in the constructor so onResume and onDestroy fire for the activity's lifetime.
     */
    init { activity.lifecycle.addObserver(this) }
    /**
     * Clearing the flag first means later resumes do not re-check payment.
     */
    override fun onResume(owner: LifecycleOwner) { if (returnedFromCheckout) { returnedFromCheckout = false; refresh() } }
    /**
     * shutdownNow interrupts a running job; clearing status sends any late message to a toast
     * instead of a detached view.
     */
    override fun onDestroy(owner: LifecycleOwner) {
        status = null; executor.shutdownNow(); activity.lifecycle.removeObserver(this); ProUi.release(activity)
    }

    /**
     * block runs off the UI thread and returns the text to show; a thrown exception's message is
     * shown instead.
     */
    private fun work(label: String, block: () -> String) {
        // Atomic check-and-set, so two fast taps cannot both start jobs.
        if (!busy.compareAndSet(false, true)) { message("Дождитесь завершения текущего запроса"); return }
        message(label)
        executor.execute {
            // An exception without a message falls back to the generic support text.
            val result = runCatching(block).getOrElse { it.message ?: "Операция не завершена. Напишите в поддержку." }
            // busy is released and ProUi.revision bumped on the UI thread, before the result is
            // shown.
            activity.runOnUiThread { busy.set(false); ProUi.revision++; message(result) }
        }
    }
    /**
     * Shows a toast only when no status view is attached, and not while the activity is finishing.
     */
    private fun message(text: String) { status?.text = text; if (status == null && !activity.isFinishing) Toast.makeText(activity, text, Toast.LENGTH_LONG).show() }
    /**
     * Any exception from purchase.refresh replaces the success text with its own message.
     */
    private fun refresh() = work("Проверяем оплату у Lava…") { purchase.refresh(); "Оплата подтверждена. PRO открыт. Сохраните копию покупки." }
    /**
     * Appends path to a fixed base URL; a failure to start a browser is reported rather than
     * thrown.
     */
    private fun web(path: String) {
        try { activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://shop.example/apps-pay$path"))) }
        catch (_: Exception) { message("Не удалось открыть браузер") }
    }

    fun show() {
        // Converts 16 dp to pixels, e.g. density 2.0 gives 32 px.
        val pad = (16 * activity.resources.displayMetrics.density).toInt()
        val root = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; setPadding(pad, pad, pad, pad) }
        // Each helper adds its view to root in call order, so the call order sets the dialog's
        // layout.
        fun text(value: String) = TextView(activity).apply { text = value; textSize = 15f; setPadding(0, 8, 0, 8); root.addView(this) }
        fun button(value: String, action: () -> Unit) = Button(activity).apply {
            text = value; setOnClickListener { action() }; root.addView(this)
        }
        text("Свободные окна под длительность услуги, расписание недели PDF и PDF списка свободных интервалов. Основные функции, CSV и JSON копия остаются бесплатными.")
        text("399 ₽ один раз, без подписки. До трёх установок. Покупка подтверждается через интернет; после подтверждения PRO работает до 30 дней офлайн. Записи клиентов и расписание остаются на устройстве.")
        val email = EditText(activity).apply {
            hint = "Ваша почта для покупки"; inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS; isSingleLine = true; root.addView(this)
        }
        text("Для заказа продавцу и Lava передаются почта, выбранное приложение и сумма. ID установки и ключ покупки обрабатывает сервер продавца. Записи клиентов и расписание не отправляются.")
        button("Условия покупки") { web("/terms?app=${Uri.encode("store.tastyplay.clientday")}") }
        button("Политика конфиденциальности") { web("/privacy") }
        val terms = CheckBox(activity).apply { text = "Ознакомился(ась) с условиями покупки и ценой"; root.addView(this) }
        button("Согласие на обработку данных покупки") { web("/consent") }
        val privacy = CheckBox(activity).apply {
            text = "Согласен(на) на обработку и передачу данных для оплаты и доступа согласно отдельному согласию"
            root.addView(this)
        }
        // Keeping this TextView in status lets background results update the open dialog.
        status = text(
            when {
                purchase.active() -> "PRO открыт"
                purchase.hasOrder() -> "Есть сохранённый заказ. Если оплатили, проверьте его; повторная оплата не нужна."
                else -> "До оплаты можно работать с основными функциями приложения."
            }
        )
        button("Проверить оплату") { refresh() }
        button("Сохранить копию покупки") {
            // A backup is offered only for an active purchase.
            if (purchase.active()) save.launch("store.tastyplay.clientday.purchase.json") else message("Сначала подтвердите покупку")
        }
        // The wildcard type lets files saved with another type still be picked.
        button("Восстановить покупку из файла") { restore.launch(arrayOf("application/json", "application/octet-stream", "*/*")) }
        button("Код доступа") {
            val input = EditText(activity).apply { hint = "Код от поддержки"; isSingleLine = true }
            AlertDialog.Builder(activity)
                .setTitle("Код доступа")
                .setMessage("Введите код, предоставленный поддержкой. Если уже оплатили, используйте проверку оплаты или копию покупки.")
                .setView(input)
                .setNegativeButton("Отмена", null)
                .setPositiveButton("Открыть") { _, _ ->
                    val code = input.text.toString().trim()
                    // The code is trimmed before use; an empty code is still passed to claimCode.
                    work("Подтверждаем код…") { purchase.claimCode(code); "Доступ открыт. Срок и условия зависят от выданного кода." }
                }
                .show()
        }
        button("Написать в поддержку") {
            // runCatching covers devices with no mail app; the fallback shows the address as a
            // message.
            runCatching {
                activity.startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@shop.example"))
                    .putExtra(Intent.EXTRA_SUBJECT, "Клиентский день PRO"))
            }.onFailure { message("Поддержка: support@shop.example") }
        }
        // The pay button gets a null listener here and a real one in the show listener, so tapping
        // it does not close the dialog.
        val dialog = AlertDialog.Builder(activity)
            .setTitle("Клиентский день PRO")
            .setView(ScrollView(activity).apply { addView(root) })
            .setNegativeButton("Закрыть", null)
            .setPositiveButton("Оплатить 399 ₽", null)
            .create()
        // Once the dialog closes, results go to toasts.
        dialog.setOnDismissListener { status = null }
        dialog.setOnShowListener {
            // Pay stays disabled until purchase is ready, and while a purchase is active; it is
            // evaluated once, when the dialog appears.
            fun actualize() { dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = purchase.ready && !purchase.active() }
            actualize()
            // Both checkboxes must be ticked before any network work starts.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                if (!terms.isChecked) { message("Перед оплатой прочитайте условия покупки и подтвердите их"); return@setOnClickListener }
                if (!privacy.isChecked) { message("Прочитайте отдельное согласие на обработку данных покупки и подтвердите его"); return@setOnClickListener }
                val mail = email.text.toString().trim()
                // View values are read on the UI thread and captured, because the job runs on the
                // background thread.
                val termsConfirmed = terms.isChecked
                val privacyConsent = privacy.isChecked
                // The returned URL is opened from the UI thread while the job's own result text is
                // still posted as usual.
                work("Готовим страницу оплаты…") {
                    val url = purchase.start(mail, termsConfirmed, privacyConsent)
                    activity.runOnUiThread {
                        try {
                            // Set before startActivity so the resume after checkout triggers a
                            // check; the catch resets it if no browser opens.
                            returnedFromCheckout = true
                            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                        } catch (_: Exception) { returnedFromCheckout = false; message("Откройте оплату ещё раз через кнопку покупки") }
                    }
                    "Страница Lava открыта. После оплаты вернитесь в приложение и нажмите «Проверить оплату»."
                }
            }
        }
        // The show listener above runs after this call, when the dialog buttons exist.
        dialog.show()
    }
}
