package de.vellerex.burghunt.app.ui

import de.vellerex.burghunt.app.AppContainer

/** Verlässt das Spiel über das Repository. */
suspend fun leaveGame(container: AppContainer) {
    // Nothing is caught here, so any exception from leave() reaches the caller.
    container.repo.leave()
}
