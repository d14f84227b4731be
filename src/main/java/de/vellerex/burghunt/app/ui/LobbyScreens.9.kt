package de.vellerex.burghunt.app.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType

// Numeric rule field: keeps only digits and at most four of them.
@Composable
private fun num(label: String, value: String, onChange: (String) -> Unit, hint: String) =
    OutlinedTextField(
        value, { onChange(it.filter(Char::isDigit).take(4)) }, Modifier.fillMaxWidth(),
        label = { Text(label) }, supportingText = { Text(hint) },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), singleLine = true
    )

/**
 * Labeled rule switch that holds no state; the caller must store the value from onChange, or the
 * switch stays unchanged.
 */
@Composable
private fun toggle(label: String, value: Boolean, onChange: (Boolean) -> Unit) =
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The label takes all width left over via weight(1f), so the switch stays at the row's end
        // however long the label is.
        Text(label, Modifier.weight(1f)); Switch(value, onChange)
    }
