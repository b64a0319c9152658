/*
 * Stand-in for the atoms config server: on the shared StubServer, answers
 * https://config.alravik.test:8443/atoms_config.json (the app's atoms_config_url setting) with
 * [config], by default the file stubs/config/atoms_config.json; with a 503 while [config] is null.
 */
package com.alravik.stubs

import java.io.File

object AtomsConfigServer {
    var config: String? = File("stubs/config/atoms_config.json").readText()
    fun start() {
        StubServer.handle("/atoms_config.json") { exchange ->
            config?.let { StubServer.respond(exchange, 200, it) } ?: StubServer.respond(exchange, 503)
        }
    }
}
