package de.vellerex.burghunt.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.vellerex.burghunt.app.AppContainer
import de.vellerex.burghunt.app.map.GameMap
import de.vellerex.burghunt.app.map.MapData
import de.vellerex.burghunt.app.map.OfflineMaps
import de.vellerex.burghunt.shared.geo.Geo
import de.vellerex.burghunt.shared.geo.Polygon
import de.vellerex.burghunt.shared.model.Homebase
import de.vellerex.burghunt.shared.model.LatLng
import de.vellerex.burghunt.shared.protocol.AdminSetArea
import de.vellerex.burghunt.shared.protocol.AdminSetHomebase
import de.vellerex.burghunt.shared.protocol.GameInfo
import de.vellerex.burghunt.shared.protocol.PlayerView

// Admin editor for the play area polygon and the homebase.
@Composable
private fun AdminFieldTab(container: AppContainer, info: GameInfo, view: PlayerView) {
    val me by container.repo.lastLocalFix.collectAsState(null)
    // Seeded from the server area only once, since remember has no key; later changes to info.area
    // don't overwrite local edits until this tab leaves composition.
    val corners = remember { mutableStateListOf<LatLng>().apply { addAll(info.area) } }
    // Kept as a State object as well as a delegate so onMapTap can write the homebase centre
    // directly.
    val homebaseCenterState = remember { mutableStateOf(info.homebase?.center) }
    var homebaseCenter by homebaseCenterState
    // Float because the slider works in Float; with no saved homebase it starts at 25 m.
    var homebaseRadius by remember { mutableStateOf((info.homebase?.radiusM ?: 25.0).toFloat()) }
    // Also passed to onMapTap as a State so a map tap sees the current draw mode.
    val modeState = remember { mutableStateOf(DrawMode.ECKEN) }
    var mode by modeState

    val polygon = Polygon(corners.toList())
    // An empty corner list skips validation, so a fresh editor shows no errors.
    val problems = if (corners.isEmpty()) emptyList() else polygon.validate()
    // Null until a local location fix arrives; the "hier" buttons stay disabled until then.
    val here = me?.let { LatLng(it.lat, it.lon) }

    Column(Modifier.fillMaxSize()) {
        Box(Modifier.fillMaxWidth().weight(1f)) {
            // If there are no corners, a long press removes nothing because minByOrNull returns
            // null.
            GameMap(
                MapData(
                    viewports = emptyList(),
                    center = homebaseCenter?.let { Homebase(it, homebaseRadius.toDouble()) },
                    markers = view.markers,
                    area = corners.toList(),
                    nowMs = container.repo.serverNow(),
                ),
                Modifier.fillMaxSize(),
                info.area.size,
                onTap = { p -> onMapTap(corners, modeState, homebaseCenterState, p) },
                // langes Drücken löscht die nächste Ecke
                onLongPress = { p ->
                    corners.minByOrNull { Geo.distanceM(it, p) }?.let(corners::remove)
                },
            )
        }
        Column(Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FilterChip(selected = mode == DrawMode.ECKEN, onClick = { mode = DrawMode.ECKEN },
                    label = { Text("Ecken zeichnen") })
                FilterChip(selected = mode == DrawMode.HOMEBASE, onClick = { mode = DrawMode.HOMEBASE },
                    label = { Text("Homebase zeichnen") })
            }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(
                    onClick = { if (here != null) corners.add(here) },
                    enabled = here != null,
                ) { Text("+ Ecke hier") }
                OutlinedButton(
                    onClick = { if (here != null) homebaseCenter = here },
                    enabled = here != null,
                ) { Text("Homebase hier") }
                // The empty check keeps removeAt from throwing when there is no corner left.
                OutlinedButton(
                    onClick = { if (corners.isNotEmpty()) corners.removeAt(corners.lastIndex) },
                ) { Text("− Ecke") }
                OutlinedButton(onClick = { corners.clear() }) { Text("Zurücksetzen") }
            }
            Text(
                "${corners.size} Ecken · ${OfflineMaps.km2(polygon.areaM2())}" +
                    if (here == null) " · Für „hier\" erst im Start-Tab den Standort einschalten" else "",
                style = MaterialTheme.typography.bodySmall,
            )
            problems.forEach {
                Text(it, color = danger, style = MaterialTheme.typography.bodySmall)
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // toInt truncates, so 24.9 is shown as 24 m.
                Text("Homebase ${homebaseRadius.toInt()} m", modifier = Modifier.width(130.dp))
                Slider(
                    value = homebaseRadius,
                    onValueChange = { homebaseRadius = it },
                    valueRange = 10f..100f,
                    modifier = Modifier.weight(1f),
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Only a polygon with at least 3 corners and no validation problems can be sent.
                // It is sent as a snapshot copy of the list.
                Button(
                    onClick = { container.repo.send(AdminSetArea(corners.toList())) },
                    enabled = corners.size >= 3 && problems.isEmpty(),
                ) { Text("Polygon senden") }
                // Copied into a local val because a delegated var can't be smart-cast to non-null.
                Button(
                    onClick = {
                        val c = homebaseCenter
                        if (c != null) container.repo.send(AdminSetHomebase(Homebase(c, homebaseRadius.toDouble())))
                    },
                    enabled = homebaseCenter != null,
                ) { Text("Homebase senden") }
            }
            // Shows what the server has stored, not the unsent local edits.
            if (info.area.isNotEmpty()) {
                Text(
                    "Gespeichert: ${info.area.size} Ecken" +
                        if (info.homebase != null) ", Homebase gesetzt" else "",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Text(
                "Tipp: Straßen gehören nach draußen. Langer Druck auf die Karte löscht die nächste Ecke.",
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
