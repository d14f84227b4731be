// Stand-in für den Burghunt-Spielserver: schlichte Buchführung für Tests und Entwicklung,
// NICHT der echte Server. Spielregeln (Pings, Sichtbarkeit, Distanzen, Timer) laufen hier nicht.
package de.vellerex.burghunt.server

import de.vellerex.burghunt.shared.geo.Geo
import de.vellerex.burghunt.shared.geo.Polygon
import de.vellerex.burghunt.shared.model.*
import de.vellerex.burghunt.shared.protocol.*
import de.vellerex.burghunt.shared.protocol.EventKind.*
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import okhttp3.WebSocket

/** Abgelehnte Aktion; geht als ApiError (HTTP, mit [status]) bzw. `error` (WebSocket) raus. */
class Refusal(val code: String, override val message: String, val status: Int = 400) : Exception(message)

internal fun refuse(code: String, message: String, status: Int = 400): Nothing = throw Refusal(code, message, status)

private val random = SecureRandom()
private const val CODE_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"
private const val ID_CHARS = "abcdefghijklmnopqrstuvwxyz0123456789"

internal fun randomString(chars: String, n: Int) = String(CharArray(n) { chars[random.nextInt(chars.length)] })
internal fun newId(prefix: String) = prefix + randomString(ID_CHARS, 10)

/** Ein WebSocket; nach `hello` einem Spieler eines Spiels zugeordnet. */
class Conn {
    @Volatile var ws: WebSocket? = null
    @Volatile var game: Game? = null
    @Volatile var playerId: String? = null

    fun send(m: ServerMessage) = sendRaw(burghuntJson.encodeToString(ServerMessage.serializer(), m))
    fun sendRaw(text: String) { ws?.send(text) }
    fun close(code: Int, reason: String) { ws?.close(code, reason) }
}

class Player(val id: String, val name: String, val token: String, val isAdmin: Boolean) {
    var teamId: String? = null; var fix: Fix? = null; var sos = false
    /** In dieser Runde gelaufene Strecke (Summe der Abstände aufeinanderfolgender Fixes). */
    var distanceM = 0.0
}

class Team(val id: String, var name: String, var color: TeamColor, var role: Role) {
    var startRole = role; var status = TeamStatus.AKTIV; var infected = false; var teamDevice: String? = null
    val jokers = linkedMapOf<Joker, Int>(); var choicesPending = 0; val effects = mutableListOf<Effect>(); var catches = 0
    /** Jagdzeit (ohne Pausen) beim Fang; null = nicht gefangen. */
    var caughtAfterMs: Long? = null

    fun info() = TeamInfo(id, name, color, role, status, teamDevice, infected)
}

class Effect(val joker: Joker, val endsAtMs: Long?, val targetTeamId: String?)
class Claim(val id: String, val byTeamId: String, val targetTeamId: String, val atMs: Long)
class Box(val id: String, val lat: Double, val lon: Double, val expiresAtMs: Long)

/**
 * Ein Spiel. Alles hier läuft unter `synchronized(game)` – mockwebserver3 ruft auf eigenen Threads.
 */
class Game(val id: String, val name: String, val joinCode: String, val pin: String, private val timer: ScheduledExecutorService) {
    val players = linkedMapOf<String, Player>()
    val teams = linkedMapOf<String, Team>()
    val conns = linkedSetOf<Conn>()
    var gone = false

    var round = 1; var config = GameConfig(); var area: List<LatLng> = emptyList(); var homebase: Homebase? = null
    var phase = Phase.LOBBY; var paused = false; var showdown = false; var ranking: List<RankEntry>? = null
    val claims = linkedMapOf<String, Claim>()
    val disputes = linkedMapOf<String, DisputeDto>()
    var box: Box? = null

    // Phasenuhr: Pausen zählen nicht mit.
    private var phaseStartMs = 0L; private var pausedMs = 0L; private var pausedSinceMs: Long? = null
    private var headStart: ScheduledFuture<*>? = null
    private var timerGen = 0

    fun addPlayer(name: String, isAdmin: Boolean): Player =
        Player(newId("p-"), name, randomString(ID_CHARS, 32), isAdmin).also { players[it.id] = it }

    // ---------- Senden ----------

    /** `game` und jedem Spieler seinen `view`, danach die Ereignisse – an alle Sockets des Spiels. */
    fun broadcast(vararg events: GameEventDto?, now: Long = System.currentTimeMillis()) {
        val game = burghuntJson.encodeToString(ServerMessage.serializer(), GameInfoMessage(info()))
        val evs = events.filterNotNull().map { burghuntJson.encodeToString(ServerMessage.serializer(), EventMessage(it)) }
        for (c in conns) {
            val p = c.playerId?.let(players::get) ?: continue
            c.sendRaw(game)
            c.send(ViewMessage(view(p, now)))
            evs.forEach(c::sendRaw)
        }
    }

    /** Schickt dem Spieler ein `error` und schließt seine Sockets. */
    fun kick(playerId: String, code: String, message: String) {
        conns.filter { it.playerId == playerId }.forEach {
            it.send(ErrorMessage(code, message))
            it.close(1008, code)
            conns.remove(it)
        }
    }

    /** Spiel gelöscht: Sockets zu, Timer weg. */
    fun shutdown() {
        gone = true
        headStart?.cancel(false)
        conns.forEach { it.close(1000, "Spiel gelöscht") }
        conns.clear()
    }

    // ---------- Sichten ----------

    fun info() = GameInfo(
        id, name, joinCode, round, config, area, homebase,
        teams.values.map { it.info() },
        players.values.map { PlayerInfo(it.id, it.name, it.teamId, it.isAdmin) },
    )

    private fun inField(fix: Fix?): Boolean? =
        if (fix == null || area.size < 3) null else Polygon(area).contains(fix.position)

    private fun elapsed(now: Long) = now - phaseStartMs - pausedMs - (pausedSinceMs?.let { now - it } ?: 0)

    private fun remaining(now: Long): Long? = when (phase) {
        Phase.VORSPRUNG -> config.headStartMs - elapsed(now)
        Phase.JAGD -> config.huntMs - elapsed(now)
        else -> null
    }?.coerceAtLeast(0)

    fun view(p: Player, now: Long): PlayerView {
        val team = p.teamId?.let(teams::get)
        val fix = p.fix
        val claim = team?.let { t -> claims.values.firstOrNull { it.targetTeamId == t.id } }
        return PlayerView(
            serverTimeMs = now,
            phase = phase,
            paused = paused,
            round = round,
            phaseRemainingMs = remaining(now),
            me = MeView(
                playerId = p.id, teamId = team?.id, role = team?.role, status = team?.status,
                isTeamDevice = team != null && team.teamDevice == p.id, visible = false,
                inField = inField(fix), sos = p.sos,
            ),
            markers = listOfNotNull(fix?.let {
                MarkerDto("self-${p.id}", MarkerKind.SELF, it.lat, it.lon, it.deviceTimeMs, team?.id, p.id,
                    p.name, team?.color, it.accuracyM)
            }),
            jokers = team?.jokers?.toMap() ?: emptyMap(),
            jokerChoicesPending = team?.choicesPending ?: 0,
            effects = team?.effects.orEmpty().filter { (it.endsAtMs ?: Long.MAX_VALUE) > now }
                .map { EffectDto(it.joker, it.endsAtMs?.minus(now), it.targetTeamId) },
            jokerBox = box?.takeIf { it.expiresAtMs > now }?.let { JokerBoxDto(it.id, it.lat, it.lon, it.expiresAtMs - now) },
            catchPrompt = claim?.let {
                CatchPromptDto(it.id, teams[it.byTeamId]?.name ?: "?",
                    (config.catchAutoConfirmMs - (now - it.atMs)).coerceAtLeast(0))
            },
            showdown = showdown,
            teams = teams.values.map { it.info() },
            admin = if (p.isAdmin) adminView() else null,
            ranking = if (phase == Phase.ENDE) ranking else null,
        )
    }

    private fun adminView() = AdminViewDto(
        devices = players.values.map { p ->
            val f = p.fix
            DeviceStatusDto(p.id, p.name, p.teamId, online = conns.any { it.playerId == p.id },
                lastFixAtMs = f?.deviceTimeMs, accuracyM = f?.accuracyM, batteryPct = f?.batteryPct,
                mock = f?.isMock ?: false, inField = inField(f), sos = p.sos)
        },
        disputes = disputes.values.toList(),
        sos = players.values.filter { it.sos }.map { it.id },
    )

    // ---------- Nachrichten ----------

    private fun team(id: String) = teams[id] ?: refuse("UNKNOWN_TEAM", "Unbekanntes Team")
    private fun player(id: String) = players[id] ?: refuse("UNKNOWN_PLAYER", "Unbekannter Spieler")
    private fun ownTeam(p: Player) = p.teamId?.let(teams::get) ?: refuse("NO_TEAM", "Du bist in keinem Team")
    private fun ev(kind: EventKind, msg: String, teamId: String? = null, playerId: String? = null, claimId: String? = null) =
        GameEventDto(kind, msg, teamId = teamId, playerId = playerId, claimId = claimId)

    /**
     * Wendet [m] (Draht-Tag [type]) von [p] an und liefert das Ereignis dazu.
     * Ablehnungen als [Refusal]; dann ist nichts geändert.
     */
    fun handle(p: Player, type: String, m: ClientMessage, now: Long): GameEventDto? {
        if (type.startsWith("admin.") && !p.isAdmin) refuse("NOT_ADMIN", "Nur die Spielleitung darf das")
        return when (m) {
            is AdminUpsertTeam -> {
                val name = m.name.trim().ifEmpty { refuse("BLANK_NAME", "Name fehlt") }
                val t = if (m.teamId == null) Team(newId("t-"), name, m.color, m.role).also { teams[it.id] = it }
                else team(m.teamId).apply { this.name = name; color = m.color; role = m.role }
                if (phase == Phase.LOBBY) t.startRole = t.role
                ev(NOTICE, if (m.teamId == null) "Team $name angelegt" else "Team $name geändert", t.id)
            }
            is AdminRemoveTeam -> {
                val t = team(m.teamId)
                teams.remove(t.id)
                players.values.filter { it.teamId == t.id }.forEach { it.teamId = null }
                claims.values.removeIf { it.byTeamId == t.id || it.targetTeamId == t.id }
                disputes.values.removeIf { it.byTeamId == t.id || it.targetTeamId == t.id }
                ev(NOTICE, "Team ${t.name} entfernt", t.id)
            }
            is AdminAssignPlayer -> {
                val q = player(m.playerId)
                val t = m.teamId?.let(::team)
                q.teamId?.let(teams::get)?.takeIf { it !== t && it.teamDevice == q.id }?.teamDevice = null
                q.teamId = t?.id
                if (t != null && m.teamDevice) t.teamDevice = q.id
                else if (t != null && t.teamDevice == q.id) t.teamDevice = null
                ev(NOTICE, if (t == null) "${q.name} ist in keinem Team mehr" else "${q.name} ist jetzt in Team ${t.name}", t?.id, q.id)
            }
            is AdminRemovePlayer -> {
                val q = player(m.playerId)
                kick(q.id, "REMOVED", "Du wurdest aus dem Spiel entfernt")
                players.remove(q.id)
                teams.values.filter { it.teamDevice == q.id }.forEach { it.teamDevice = null }
                ev(NOTICE, "${q.name} wurde entfernt", playerId = q.id)
            }
            is AdminSetArea -> { area = m.polygon; ev(NOTICE, "Spielfeld gesetzt") }
            is AdminSetHomebase -> { homebase = m.homebase; ev(NOTICE, "Homebase gesetzt") }
            is AdminSetConfig -> {
                val errors = m.config.validate()
                if (errors.isNotEmpty()) refuse("INVALID_CONFIG", errors.joinToString("\n"))
                config = m.config
                if (phase == Phase.VORSPRUNG && !paused) scheduleJagd(now)
                ev(NOTICE, "Einstellungen geändert")
            }
            is AdminStart -> {
                if (phase != Phase.LOBBY) refuse("WRONG_PHASE", "Das Spiel läuft schon")
                resetRound()
                teams.values.forEach { t -> Joker.forRole(t.role).forEach { t.jokers[it] = config.jokersPerTeam[it] ?: 0 } }
                enterPhase(Phase.VORSPRUNG, now)
                scheduleJagd(now)
                ev(PHASE_CHANGED, "Los geht's: Vorsprung für die Gejagten")
            }
            is AdminPause -> {
                if (!paused) { paused = true; pausedSinceMs = now; headStart?.cancel(false) }
                ev(PAUSED, "Spiel pausiert")
            }
            is AdminResume -> {
                if (paused) {
                    paused = false
                    pausedMs += now - (pausedSinceMs ?: now); pausedSinceMs = null
                    if (phase == Phase.VORSPRUNG) scheduleJagd(now)
                }
                ev(RESUMED, "Weiter geht's")
            }
            is AdminShowdown -> { showdown = true; ev(SHOWDOWN, "Showdown!") }
            is AdminEnd -> {
                if (phase != Phase.VORSPRUNG && phase != Phase.JAGD) refuse("WRONG_PHASE", "Das Spiel läuft nicht")
                val r = rank(now)
                ranking = r
                headStart?.cancel(false)
                enterPhase(Phase.ENDE, now)
                GameEventDto(GAME_ENDED, "Spiel beendet", ranking = r)
            }
            is AdminRematch -> {
                headStart?.cancel(false)
                round += 1
                if (m.swapRoles) teams.values.forEach { it.role = if (it.role == Role.FAENGER) Role.GEJAGT else Role.FAENGER }
                resetRound()
                enterPhase(Phase.LOBBY, now)
                ev(ROUND_RESET, "Neue Runde $round" + if (m.swapRoles) ", Rollen getauscht" else "")
            }
            is AdminReviveTeam -> {
                val t = team(m.teamId)
                t.status = TeamStatus.AKTIV; t.infected = false; t.caughtAfterMs = null
                ev(TEAM_REVIVED, "Team ${t.name} ist wieder im Spiel", t.id)
            }
            is AdminClearSos -> {
                val q = player(m.playerId)
                q.sos = false
                ev(SOS, "SOS von ${q.name} aufgehoben", q.teamId, q.id)
            }
            is AdminGrantJoker -> {
                val t = team(m.teamId)
                t.jokers[m.joker] = (t.jokers[m.joker] ?: 0) + 1
                ev(JOKER_GRANTED, "Team ${t.name} bekommt den Joker ${m.joker.label}", t.id)
            }
            is AdminPlaceJokerBox -> {
                val at = m.point ?: randomPointInArea()
                val b = Box(newId("b-"), at.lat, at.lon, now + config.jokerBoxLifetimeMs)
                box = b
                GameEventDto(JOKERBOX_PLACED, "Eine Jokerbox ist aufgetaucht", lat = b.lat, lon = b.lon)
            }
            is AdminResolveCatch -> {
                val d = disputes.remove(m.claimId)
                val c = if (d == null) claims.remove(m.claimId) ?: refuse("UNKNOWN_CLAIM", "Diese Fangmeldung gibt es nicht (mehr)") else null
                val target = teams[d?.byTeamId ?: c!!.targetTeamId]
                val hunter = teams[d?.targetTeamId ?: c!!.byTeamId]
                if (m.accepted) target?.let { caught(it, hunter, now, m.claimId) }
                else ev(NOTICE, "Fang durch Team ${hunter?.name ?: "?"} abgelehnt", target?.id, claimId = m.claimId)
            }
            is ClaimCatch -> {
                val own = ownTeam(p)
                if (own.role != Role.FAENGER && !own.infected) refuse("NOT_HUNTER", "Nur Fänger können einen Fang melden")
                val target = team(m.targetTeamId)
                if (target === own) refuse("UNKNOWN_TEAM", "Das eigene Team kann man nicht fangen")
                if (target.status != TeamStatus.AKTIV) refuse("NOT_ACTIVE", "Team ${target.name} ist nicht mehr im Spiel")
                val c = Claim(newId("c-"), own.id, target.id, now)
                claims[c.id] = c
                ev(CATCH_REQUEST, "Team ${own.name} meldet einen Fang an Team ${target.name}", target.id, p.id, c.id)
            }
            is AnswerCatch -> {
                val c = claims[m.claimId] ?: refuse("UNKNOWN_CLAIM", "Diese Fangmeldung gibt es nicht (mehr)")
                if (p.teamId != c.targetTeamId) refuse("NOT_YOUR_CLAIM", "Diese Fangmeldung betrifft nicht dein Team")
                claims.remove(c.id)
                val target = teams[c.targetTeamId]!!
                val hunter = teams[c.byTeamId]
                if (m.accepted) caught(target, hunter, now, c.id)
                else {
                    val a = teamPos(target)
                    val b = hunter?.let(::teamPos)
                    disputes[c.id] = DisputeDto(c.id, target.id, c.byTeamId,
                        if (a != null && b != null) Geo.distanceM(a, b) else null, "Fang bestritten")
                    ev(CATCH_DISPUTED, "Team ${target.name} bestreitet den Fang durch Team ${hunter?.name ?: "?"}", target.id, p.id, c.id)
                }
            }
            is ReportCaught -> caught(ownTeam(p), null, now, null)
            is UseJoker -> {
                val t = ownTeam(p)
                val n = t.jokers[m.joker] ?: 0
                if (n <= 0) refuse("NO_JOKER", "Kein Joker ${m.joker.label} mehr übrig")
                t.jokers[m.joker] = n - 1
                val ms = when (m.joker) { Joker.STEALTH -> config.stealthMs; Joker.SPAEHER -> config.spaeherMs; else -> null }
                t.effects += Effect(m.joker, ms?.let { now + it }, m.targetTeamId)
                ev(JOKER_USED, "Team ${t.name} setzt ${m.joker.label} ein", t.id, p.id)
            }
            is ChooseJoker -> {
                val t = ownTeam(p)
                if (t.choicesPending <= 0) refuse("NO_CHOICE", "Keine Joker-Wahl offen")
                if (m.joker !in Joker.forRole(t.role)) refuse("WRONG_JOKER", "Dieser Joker passt nicht zu eurer Rolle")
                t.choicesPending -= 1
                t.jokers[m.joker] = (t.jokers[m.joker] ?: 0) + 1
                ev(JOKER_GRANTED, "Team ${t.name} wählt den Joker ${m.joker.label}", t.id, p.id)
            }
            is Sos -> {
                p.sos = m.active
                ev(SOS, if (m.active) "SOS von ${p.name}!" else "${p.name} hat den SOS beendet", p.teamId, p.id)
            }
            is Fixes -> fixes(p, m.fixes, now)
            is Hello -> null // erledigt der Server vorher
        }
    }

    /** Frische Runde: alle Teams AKTIV, Joker, Fänge, Strecken, Ansprüche, Box und Rangliste weg. */
    private fun resetRound() {
        for (t in teams.values) {
            t.startRole = t.role; t.status = TeamStatus.AKTIV; t.infected = false; t.catches = 0
            t.caughtAfterMs = null; t.effects.clear(); t.choicesPending = 0; t.jokers.clear()
        }
        players.values.forEach { it.distanceM = 0.0 }
        claims.clear(); disputes.clear(); box = null; showdown = false; ranking = null; paused = false
    }

    /** Team gefangen: Status je nach config.afterCatch, Fänger bekommt den Fang gutgeschrieben. */
    private fun caught(t: Team, hunter: Team?, now: Long, claimId: String?): GameEventDto {
        if (t.status == TeamStatus.AKTIV) {
            hunter?.let { it.catches += 1 }
            t.caughtAfterMs = if (phase == Phase.JAGD) elapsed(now) else 0
        }
        t.status = if (config.afterCatch == AfterCatch.RAUS) TeamStatus.RAUS else TeamStatus.GEFANGEN
        if (config.afterCatch == AfterCatch.INFEKTION) t.infected = true
        claims.values.removeIf { it.targetTeamId == t.id }
        val msg = if (hunter == null) "Team ${t.name} ist gefangen" else "Team ${t.name} wurde von Team ${hunter.name} gefangen"
        return ev(TEAM_CAUGHT, msg, t.id, claimId = claimId)
    }

    private fun fixes(p: Player, fixes: List<Fix>, now: Long): GameEventDto? {
        val running = phase == Phase.VORSPRUNG || phase == Phase.JAGD
        for (f in fixes.sortedBy { it.deviceTimeMs }) {
            val last = p.fix
            if (last != null && f.deviceTimeMs < last.deviceTimeMs) continue // veralteter Nachzügler
            if (last != null && running) p.distanceM += Geo.distanceM(last.position, f.position)
            p.fix = f
        }
        // Jokerbox einsammeln: wer nah genug dran ist, darf einen Joker wählen.
        val b = box ?: return null
        val t = p.teamId?.let(teams::get) ?: return null
        val at = p.fix?.position ?: return null
        if (b.expiresAtMs <= now || t.status != TeamStatus.AKTIV ||
            Geo.distanceM(at, LatLng(b.lat, b.lon)) > config.jokerBoxRadiusM) return null
        box = null
        t.choicesPending += 1
        return ev(JOKERBOX_CLAIMED, "Team ${t.name} hat die Jokerbox geholt", t.id, p.id)
    }

    private fun teamPos(t: Team): LatLng? {
        val device = t.teamDevice?.let(players::get)?.fix
        return (device ?: players.values.filter { it.teamId == t.id }.mapNotNull { it.fix }.maxByOrNull { it.deviceTimeMs })?.position
    }

    /** Strecke eines Teams: die des Teamgeräts, sonst die längste eines Mitglieds (kein Doppeltzählen). */
    private fun teamDistance(t: Team): Double =
        t.teamDevice?.let(players::get)?.distanceM
            ?: players.values.filter { it.teamId == t.id }.maxOfOrNull { it.distanceM } ?: 0.0

    private fun rank(now: Long): List<RankEntry> {
        val jagd = if (phase == Phase.JAGD) elapsed(now) else 0
        return teams.values.map { t ->
            RankEntry(t.id, t.name, t.color, t.startRole, t.status,
                survivedMs = if (t.startRole == Role.GEJAGT) t.caughtAfterMs ?: jagd else null,
                catches = t.catches, distanceM = teamDistance(t))
        }.sortedWith(compareBy<RankEntry> { it.originalRole }
            .thenByDescending { it.survivedMs ?: 0 }.thenByDescending { it.catches })
    }

    private fun randomPointInArea(): LatLng {
        if (area.size < 3) refuse("NO_AREA", "Erst ein Spielfeld festlegen")
        val poly = Polygon(area)
        val (s, n) = area.minOf { it.lat } to area.maxOf { it.lat }
        val (w, e) = area.minOf { it.lon } to area.maxOf { it.lon }
        repeat(10_000) {
            val p = LatLng(s + random.nextDouble() * (n - s), w + random.nextDouble() * (e - w))
            if (poly.contains(p)) return p
        }
        refuse("NO_AREA", "Im Spielfeld ist kein Platz für eine Jokerbox")
    }

    // ---------- Phasenuhr ----------

    private fun enterPhase(ph: Phase, now: Long) {
        phase = ph; phaseStartMs = now; pausedMs = 0; pausedSinceMs = if (paused) now else null
    }

    /** Einziger Timer: nach dem (restlichen) Vorsprung in die JAGD wechseln. */
    private fun scheduleJagd(now: Long) {
        headStart?.cancel(false)
        val gen = ++timerGen
        headStart = timer.schedule(Runnable {
            synchronized(this) {
                if (gen != timerGen || gone || phase != Phase.VORSPRUNG || paused) return@Runnable
                val t = System.currentTimeMillis()
                enterPhase(Phase.JAGD, t)
                broadcast(ev(PHASE_CHANGED, "Die Jagd beginnt!"), now = t)
            }
        }, remaining(now) ?: 0, TimeUnit.MILLISECONDS)
    }
}

/** Alle Spiele; Spielzustand selbst wird pro Spiel gesperrt. */
class GameStore(private val timer: ScheduledExecutorService) {
    private val games = ConcurrentHashMap<String, Game>()

    private fun name(s: String, what: String = "Name") = s.trim().ifEmpty { refuse("BLANK_NAME", "$what fehlt") }

    @Synchronized
    fun create(req: CreateGameRequest): CreateGameResponse {
        val gameName = name(req.gameName, "Spielname")
        val playerName = name(req.playerName)
        var code: String
        do code = randomString(CODE_CHARS, 6) while (games.values.any { it.joinCode == code })
        val g = Game(newId("g-"), gameName, code, randomString("0123456789", 6), timer)
        val admin = synchronized(g) { g.addPlayer(playerName, isAdmin = true) }
        games[g.id] = g
        return CreateGameResponse(g.id, g.joinCode, g.pin, admin.id, admin.token)
    }

    fun byCode(code: String): Game {
        val c = code.trim().uppercase()
        return games.values.firstOrNull { it.joinCode == c } ?: refuse("UNKNOWN_CODE", "Kein Spiel mit diesem Code", 404)
    }

    fun byId(id: String): Game = games[id] ?: refuse("NOT_FOUND", "Spiel nicht gefunden", 404)

    fun join(req: JoinRequest): JoinResponse {
        val g = byCode(req.joinCode)
        val playerName = name(req.playerName)
        return synchronized(g) {
            if (g.gone) refuse("UNKNOWN_CODE", "Kein Spiel mit diesem Code", 404)
            val p = g.addPlayer(playerName, isAdmin = false)
            g.broadcast(GameEventDto(NOTICE, "${p.name} ist beigetreten", playerId = p.id))
            JoinResponse(g.id, p.id, p.token, isAdmin = false)
        }
    }

    fun takeover(gameId: String, req: TakeoverRequest): JoinResponse {
        val g = byId(gameId)
        return synchronized(g) {
            if (g.gone) refuse("NOT_FOUND", "Spiel nicht gefunden", 404)
            if (req.pin.trim() != g.pin) refuse("WRONG_PIN", "Falsche PIN", 403)
            val p = g.addPlayer(name(req.playerName), isAdmin = true)
            g.broadcast(GameEventDto(NOTICE, "${p.name} hat die Spielleitung übernommen", playerId = p.id))
            JoinResponse(g.id, p.id, p.token, isAdmin = true)
        }
    }

    fun delete(gameId: String, token: String?) {
        val g = byId(gameId)
        synchronized(g) {
            val p = g.players.values.firstOrNull { it.token == token } ?: refuse("WRONG_TOKEN", "Falscher Zugang", 403)
            if (!p.isAdmin) refuse("NOT_ADMIN", "Nur die Spielleitung darf das Spiel löschen", 403)
            g.shutdown()
        }
        games.remove(g.id)
    }

    /** Spiel und Spieler zum Token, oder null. */
    fun byToken(token: String): Pair<Game, Player>? = games.values.firstNotNullOfOrNull { g ->
        synchronized(g) { g.players.values.firstOrNull { it.token == token }?.let { g to it } }
    }

    fun closeAll() = games.values.forEach { synchronized(it) { it.shutdown() } }
}
