/*
 * Single activity that draws edge to edge and passes the app container to Root inside
 * BurghuntTheme.
 */
package de.vellerex.burghunt.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import de.vellerex.burghunt.app.ui.BurghuntTheme

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Called before setContent so content can lay out behind the system bars.
        enableEdgeToEdge()
        setContent {
            BurghuntTheme {
                Root(application.getContainer())
            }
        }
    }
}
