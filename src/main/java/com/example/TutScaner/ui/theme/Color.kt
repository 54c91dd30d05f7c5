package com.example.TutScaner.ui.theme

import androidx.compose.ui.graphics.Color

val Green80 = Color(0xFF8BC34A)
val GreenGrey80 = Color(0xFFB0BEC5)

// ===== Тёмная тема (Dark) =====
val Green60 = Color(0xFF4CAF50) // Мягкий зелёный для тёмной темы
/**
 * Green40 is the dark scheme's primary color, with white text drawn on it.
 */
val Green40 = Color(0xFF2EA043) // Глубокий насыщенный зелёный
/**
 * GreenGrey40 serves as the dark scheme's secondary color.
 */
val GreenGrey40 = Color(0xFF546E7A) // Спокойный сине-серый

// ===== Дополнительные цвета =====
val GreenDark = Color(0xFF1E7030)  // Тёмно-зелёный
