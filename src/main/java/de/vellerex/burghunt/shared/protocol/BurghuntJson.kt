package de.vellerex.burghunt.shared.protocol

import kotlinx.serialization.json.Json

/**
 * Das eine Json von App und Server: ClientMessage/ServerMessage tragen ihren @SerialName im Feld
 * "type"; unbekannte Felder neuerer Gegenstellen werden überlesen.
 */
val burghuntJson: Json = Json {
    ignoreUnknownKeys = true
}
