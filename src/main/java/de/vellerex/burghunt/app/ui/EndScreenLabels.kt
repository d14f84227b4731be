package de.vellerex.burghunt.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared, memoized button and dialog contents used by the end screen.
internal object EndScreenLabels {
  /**
   * Each label is held in an object-level val, so it is created once and every recomposition
   * reuses the same lambda instance.
   */
  val `lambda$2039331538`: @Composable RowScope.() -> Unit = {
    Text("Revanche mit getauschten Rollen")
  }

  val `lambda$1049196372`: @Composable RowScope.() -> Unit = {
    Text("Noch eine Runde, gleiche Rollen")
  }

  val `lambda$-1703182817`: @Composable RowScope.() -> Unit = {
    Text("Spiel und alle Standortdaten jetzt l\u00f6schen")
  }

  val `lambda$456723539`: @Composable RowScope.() -> Unit = {
    Text("Spiel verlassen")
  }

  // Title of the delete confirmation dialog
  val `lambda$-273127156`: @Composable () -> Unit = {
    Text("Alles l\u00f6schen?")
  }

  // Body of the delete confirmation dialog
  val `lambda$450163277`: @Composable () -> Unit = {
    Text("Das Spiel und alle Standorte verschwinden sofort vom Server. Ohne L\u00f6schen passiert das nach 14 Tagen von selbst.")
  }

  /**
   * RowScope content for the delete dialog's confirm button.
   */
  val `lambda$1623096312`: @Composable RowScope.() -> Unit = {
    Text("L\u00f6schen")
  }

  /**
   * RowScope content for the delete dialog's cancel button.
   */
  val `lambda$-303649209`: @Composable RowScope.() -> Unit = {
    Text("Abbrechen")
  }
}
