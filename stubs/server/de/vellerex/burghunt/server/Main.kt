// Stand-in für den Burghunt-Spielserver (schlichter Ersatz, NICHT der echte Server):
// startet den StandInServer auf 127.0.0.1 und läuft, bis der Prozess beendet wird.
package de.vellerex.burghunt.server

import java.util.concurrent.CountDownLatch
import kotlin.system.exitProcess

/** Aufruf: `MainKt [port]` (oder `-Dburghunt.port=…`) – Port 0 = irgendein freier, ohne Angabe 8080. */
fun main(args: Array<String>) {
    val port = (args.firstOrNull() ?: System.getProperty("burghunt.port"))?.let { a ->
        a.toIntOrNull()?.takeIf { it in 0..65535 } ?: run {
            System.err.println("Aufruf: de.vellerex.burghunt.server.MainKt [port]  (ungültiger Port: $a)")
            exitProcess(2)
        }
    } ?: 8080
    val server = StandInServer()
    server.start(port)
    Runtime.getRuntime().addShutdownHook(Thread { server.close() })
    println(server.url)
    System.out.flush()
    CountDownLatch(1).await() // blockiert, bis der Prozess beendet wird
}
