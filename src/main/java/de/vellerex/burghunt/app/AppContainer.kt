/*
 * Builds one shared set of app-wide objects: a coroutine scope, a single OkHttp client, settings,
 * the REST client, the game repository and offline maps. The client and scope are handed to the
 * objects that need them, so all of them share one connection pool and one scope.
 */
package de.vellerex.burghunt.app

import android.app.Application
import de.vellerex.burghunt.app.data.Api
import de.vellerex.burghunt.app.data.GameRepository
import de.vellerex.burghunt.app.data.Settings
import de.vellerex.burghunt.app.map.OfflineMaps
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import okhttp3.OkHttpClient

/**
 * Einfacher Service-Locator.
 */
class AppContainer(app: Application) {
    /**
     * SupervisorJob keeps one failing child coroutine from cancelling its siblings in this scope.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .pingInterval(15, TimeUnit.SECONDS)
        .build()

    val settings = Settings(app)
    val api = Api(http)
    /**
     * Property initializers run in declaration order, so settings and api must stay above repo.
     */
    val repo = GameRepository(settings, api, http, scope)
    val offlineMaps = OfflineMaps(app, settings, scope)
}
