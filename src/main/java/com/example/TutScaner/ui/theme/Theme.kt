package com.example.TutScaner.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// ===== Палитра для темной темы (Dark Theme) =====
private val GreenDarkScheme = darkColorScheme(
  primary = Green40,              // базовый фон/основной акцент
  onPrimary = Color.White,        // текст на фоне
  surface = Color(0xFF1A1A2E),    // фон экрана
  onSurface = Color.White,        // текст на фоне
  background = Color(0xFF1A1A2E),
  onBackground = Color.White,

  secondary = GreenGrey40,        // вторичные элементы
  onSecondary = Color.White,

  tertiary = Green60,

  surfaceVariant = Color(0xFF2A2A3E),  // поля ввода и карточки
  error = Color(0xFFCF6679),
)

@Composable
fun WBPscanerTheme(content: @Composable () -> Unit) {
  // The dark scheme is always applied; no system dark-mode check is made, so colors stay the same
  // in light mode. Shapes are not passed, so Material defaults apply.
  MaterialTheme(
    colorScheme = GreenDarkScheme,
    typography = Typography,
    content = content
  )
}
