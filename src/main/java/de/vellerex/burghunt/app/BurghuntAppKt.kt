@file:JvmName("BurghuntAppKt")

package de.vellerex.burghunt.app

import android.content.Context

/** In Activities/Services. */
fun Context.getContainer(): AppContainer = (applicationContext as BurghuntApp).container
