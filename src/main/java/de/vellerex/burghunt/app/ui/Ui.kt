/*
 * Shared UI helpers used across screens: the app's colors and Material theme, a section card and a
 * team badge, and text formatting for times, phases and roles. They also include the join QR
 * format with its encoder, parser and renderer, and the admin call that ends a game. The QR
 * helpers form a pair: joinQr writes the prefix plus the code, and parseJoinQr accepts only that
 * prefix followed by a code that is six letters or digits after normalising.
 */
package de.vellerex.burghunt.app.ui

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import de.vellerex.burghunt.app.AppContainer
import de.vellerex.burghunt.shared.model.Phase
import de.vellerex.burghunt.shared.model.Role
import de.vellerex.burghunt.shared.protocol.AdminEnd
import de.vellerex.burghunt.shared.protocol.TeamInfo

/** Rot für Warnungen und Fehler. */
val danger = Color(0xFFC62828)

/** Grün für "verborgen" bzw. alles in Ordnung. */
val hidden = Color(0xFF2E6B3A)

object AppColors {
    val TextPrimary = Color(0xFF1D2B1F)
    val TextSecondary = Color(0xFF5F6B61)
}

@Composable
fun BurghuntTheme(content: @Composable () -> Unit) {
    // danger and hidden feed the scheme's error and primary colors, so Material components use the
    // same red and green as the standalone constants.
    MaterialTheme(
        colorScheme = lightColorScheme(primary = hidden, secondary = Color(0xFF8D6E63), error = danger),
        content = content,
    )
}

/** Karte mit optionaler Überschrift; der Inhalt steht untereinander. */
@Composable
fun SectionCard(title: String? = null, content: @Composable ColumnScope.() -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Without a title, the column starts directly with the content.
            title?.let { Text(it, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold) }
            content()
        }
    }
}

/** Farbpunkt und Name eines Teams. */
@Composable
fun TeamBadge(team: TeamInfo, modifier: Modifier = Modifier) {
    Row(modifier, verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Box(Modifier.size(14.dp).background(Color(team.color.argb), CircleShape))
        Text(team.name, fontWeight = FontWeight.SemiBold)
    }
}

/** m:ss; negative Zeiten zählen als 0:00, null = unbekannt. */
fun clock(ms: Long?): String {
    if (ms == null) return "–:––"
    // Integer division truncates to whole seconds. For example, 65_999 ms gives 65 s and "1:05",
    // and -3_000 ms gives 0 and "0:00". Minutes never wrap into hours, so 3_600_000 ms shows
    // "60:00".
    val sec = (ms / 1000).coerceAtLeast(0)
    return "${sec / 60}:${(sec % 60).toString().padStart(2, '0')}"
}

/**
 * Both when expressions list every enum entry, so adding a Phase or Role fails to compile until a
 * label is added.
 */
fun label(phase: Phase): String = when (phase) {
    Phase.LOBBY -> "Lobby"
    Phase.VORSPRUNG -> "Vorsprung"
    Phase.JAGD -> "Jagd"
    Phase.ENDE -> "Ende"
}

fun label(role: Role): String = when (role) {
    Role.FAENGER -> "Fänger"
    Role.GEJAGT -> "Gejagt"
}

/**
 * The prefix check in parseJoinQr is case-sensitive and runs before uppercasing.
 * "burghunt:join:ab-12cd" yields "AB12CD", while "BURGHUNT:JOIN:AB12CD" or a five-character code
 * yields null.
 */
private const val JOIN_QR_PREFIX = "burghunt:join:"

/** Inhalt des Beitritts-QR-Codes. */
fun joinQr(code: String): String = JOIN_QR_PREFIX + code

/** Code aus einem gescannten Beitritts-QR-Code; null bei abgebrochenem Scan oder fremdem Inhalt. */
fun parseJoinQr(text: String?): String? =
    text?.trim()?.takeIf { it.startsWith(JOIN_QR_PREFIX) }?.removePrefix(JOIN_QR_PREFIX)
        ?.uppercase()?.filter { it.isLetterOrDigit() }?.takeIf { it.length == 6 }

/** QR-Code, mit ZXing gezeichnet. */
@Composable
fun QrCode(text: String, size: Dp) {
    // Keyed on text, so the bitmap is built once per content and reused on recomposition.
    val bitmap = remember(text) {
        // Width and height 0 let ZXing size the matrix from the code itself. The bitmap then has
        // one pixel per module, and Image scales it to the requested size.
        val m = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0)
        val bmp = Bitmap.createBitmap(m.width, m.height, Bitmap.Config.ARGB_8888)
        for (x in 0 until m.width) for (y in 0 until m.height)
            bmp.setPixel(x, y, if (m.get(x, y)) android.graphics.Color.BLACK else android.graphics.Color.WHITE)
        bmp.asImageBitmap()
    }
    Image(bitmap, contentDescription = "QR: $text", modifier = Modifier.size(size))
}

/** Spielleitung: beendet das Spiel für alle. */
fun stopRemoteGame(container: AppContainer) {
    // Only sends the message; nothing here waits for the server's reply.
    container.repo.send(AdminEnd)
}
