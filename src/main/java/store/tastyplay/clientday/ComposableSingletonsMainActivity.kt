/*
 * Holds composable lambdas as fields of one object so each is created once and the same instance
 * is reused wherever it is passed. Three of them nest: proShellContent wraps themedContent in
 * ProShell, themedContent puts appContent under a light Material 3 color scheme, and appContent
 * draws ClientDayApp. The other fields are fixed Russian text labels. Those typed with a RowScope
 * receiver fit button content slots; the plain ones fit title or text-field label slots.
 */
package store.tastyplay.clientday

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal object ComposableSingletonsMainActivity {
  /**
   * Innermost layer of the chain; it gets its colors from the MaterialTheme that themedContent
   * sets up around it.
   */
  internal val appContent: @Composable (() -> Unit) = @Composable {
    ClientDayApp()
  }
  /**
   * Color roles not listed here keep the lightColorScheme defaults. Only content inside this
   * MaterialTheme, which is appContent, reads these colors.
   */
  internal val themedContent: @Composable (() -> Unit) = @Composable {
    MaterialTheme(
      colorScheme = lightColorScheme(
            primary = Teal,
            secondaryContainer = Color(0xFFD6ECE7),
            onSecondaryContainer = Ink,
            background = Paper,
            surface = Color.White,
            onSurface = Ink
        ),
      content = appContent)
  }
  /**
   * ProShell sits outside the MaterialTheme, so its own drawing does not get the color scheme
   * above.
   */
  internal val proShellContent: @Composable (() -> Unit) = @Composable {
    ProShell(content = themedContent)
  }
  /**
   * The RowScope receiver matches the content slot type of Material buttons.
   */
  internal val proFeatureLabel: @Composable (RowScope.() -> Unit) = @Composable {
    Text(text = "Свободные окна и PDF · PRO")
  }
  internal val deleteLabel: @Composable (RowScope.() -> Unit) = @Composable {
    // The red is set on this Text directly, so it does not follow the theme's colors.
    Text(text = "Удалить", color = Red)
  }
  internal val cancelLabel: @Composable (RowScope.() -> Unit) = @Composable {
    Text(text = "Отмена")
  }
  internal val deleteRecordQuestion: @Composable (() -> Unit) = @Composable {
    Text(text = "Удалить запись?")
  }
  internal val replaceLabel: @Composable (RowScope.() -> Unit) = @Composable {
    Text(text = "Заменить")
  }
  /**
   * Same text as cancelLabel but a separate instance.
   */
  internal val cancelDialogLabel: @Composable (RowScope.() -> Unit) = @Composable {
    Text(text = "Отмена")
  }
  /**
   * Has no RowScope receiver, so it fits a plain composable slot such as a dialog title.
   */
  internal val restoreCopyQuestion: @Composable (() -> Unit) = @Composable {
    Text(text = "Восстановить копию?")
  }
  internal val addRecordLabel: @Composable (RowScope.() -> Unit) = @Composable {
    Text(text = "+ Записать")
  }
  internal val shareLabel: @Composable (RowScope.() -> Unit) = @Composable {
    Text(text = "Поделиться")
  }
  internal val backLabel: @Composable (RowScope.() -> Unit) = @Composable {
    Text(text = "‹ Назад")
  }
  internal val nextLabel: @Composable (RowScope.() -> Unit) = @Composable {
    Text(text = "Далее ›")
  }
  internal val saveJsonLabel: @Composable (RowScope.() -> Unit) = @Composable {
    Text(text = "Сохранить JSON-копию")
  }
  internal val restoreJsonLabel: @Composable (RowScope.() -> Unit) = @Composable {
    Text(text = "Восстановить JSON-копию")
  }
  internal val exportCsvLabel: @Composable (RowScope.() -> Unit) = @Composable {
    Text(text = "Выгрузить таблицу CSV")
  }
  internal val privacyPolicyLabel: @Composable (RowScope.() -> Unit) = @Composable {
    Text(text = "Политика конфиденциальности")
  }
  internal val backWhiteLabel: @Composable (RowScope.() -> Unit) = @Composable {
    Text(text = "← Назад", color = Color.White)
  }
  /**
   * The asterisk marks the client and service fields as required only in the shown text.
   */
  internal val clientLabel: @Composable (() -> Unit) = @Composable {
    Text(text = "Клиент *")
  }
  internal val serviceLabel: @Composable (() -> Unit) = @Composable {
    Text(text = "Услуга *")
  }
  internal val minutesLabel: @Composable (() -> Unit) = @Composable {
    Text(text = "Минут")
  }
  internal val priceLabel: @Composable (() -> Unit) = @Composable {
    Text(text = "Цена, ₽")
  }
  internal val phoneLabel: @Composable (() -> Unit) = @Composable {
    Text(text = "Телефон (необязательно)")
  }
  internal val noteLabel: @Composable (() -> Unit) = @Composable {
    Text(text = "Заметка (необязательно)")
  }
  internal val saveRecordLabel: @Composable (RowScope.() -> Unit) = @Composable {
    Text(text = "Сохранить запись")
  }
  internal val deleteRecordLabel: @Composable (RowScope.() -> Unit) = @Composable {
    Text(text = "Удалить запись", color = Red)
  }
}
