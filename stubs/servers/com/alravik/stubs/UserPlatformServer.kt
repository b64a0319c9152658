/*
 * Stand-in for the Alravik User Platform's servers (a sign-in service that can't be had here):
 * the login host's pages, the user host's user data, purchase validation and subscription sync.
 * Users, sessions and purchase validations are kept in memory. It answers on StubServer for the
 * hosts login.alravik.test, user.alravik.test and profile.alravik.test.
 */
package com.alravik.stubs

import com.sun.net.httpserver.HttpExchange
import java.net.URLEncoder
import java.util.UUID

object UserPlatformServer {

    data class User(val guid: String, val email: String, val password: String, var marketAccess: Boolean = false)

    val users = mutableMapOf<String, User>()
    /** Session key (lsid or llsid) to guid. */
    val sessions = mutableMapOf<String, String>()
    /** Purchase token to the answer for its validation: HTTP code and subscription status. */
    val validations = mutableMapOf<String, Pair<Int, String>>()
    /** Order ids synced to an account, by guid. */
    val syncedOrders = mutableMapOf<String, MutableList<String>>()
    val events = mutableListOf<String>()
    /** Purchase tokens in the order their validations were answered. */
    val validated = mutableListOf<String>()

    @Synchronized
    fun start() {
        StubServer.handle("/user") { exchange -> userData(exchange) }
        StubServer.handle("/subscriptions") { exchange -> subscriptions(exchange) }
        StubServer.handle("/events/subscribe") { exchange ->
            events += "subscribe:" + StubServer.form(exchange)["guid"]
            StubServer.respond(exchange, 200, "{}")
        }
        StubServer.handle("/logout") { exchange ->
            sessions.remove(StubServer.form(exchange)["llsid"])
            StubServer.respond(exchange, 200, "{}")
        }
        // The login host's pages: /<uaid>/login, /<uaid>/register, /<uaid>/activate, /<uaid>/session
        StubServer.handle("/") { exchange -> loginPage(exchange) }
    }

    fun addUser(email: String, password: String, marketAccess: Boolean = false): User =
        User(UUID.randomUUID().toString(), email, password, marketAccess).also { users[it.guid] = it }

    private fun loginPage(exchange: HttpExchange) {
        val page = exchange.requestURI.path.substringAfterLast('/')
        val query = StubServer.query(exchange)
        if (page == "session") {
            return StubServer.respond(exchange, if (sessions.containsKey(query["llsid"])) 200 else 401, "{}")
        }
        if (exchange.requestMethod == "GET") {
            return StubServer.respond(exchange, 200, "<form method=\"post\"><input name=\"email\"><input name=\"password\"></form>",
                mapOf("Content-Type" to "text/html"))
        }
        val form = StubServer.form(exchange)
        val redirect = query["redirect_uri"] ?: return StubServer.respond(exchange, 400)
        if (form["cancel"] != null) {
            return StubServer.respond(exchange, 302, headers = mapOf("Location" to "$redirect?canceled=true"))
        }
        val user = when (page) {
            "register" -> addUser(form["email"].orEmpty(), form["password"].orEmpty())
            else -> users.values.firstOrNull { it.email == form["email"] && it.password == form["password"] }
        } ?: return StubServer.respond(exchange, 401, "{\"error\":\"unknown user\"}")
        if (page == "activate") user.marketAccess = true
        val lsid = newSession(user)
        val llsid = newSession(user)
        val location = "$redirect?lsid=${encode(lsid)}&llsid=${encode(llsid)}"
        StubServer.respond(exchange, 302, headers = mapOf("Location" to location))
    }

    private fun userData(exchange: HttpExchange) {
        val query = StubServer.query(exchange)
        val user = (sessions[query["lsid"]] ?: sessions[query["llsid"]])?.let { users[it] }
            ?: return StubServer.respond(exchange, 401, "{\"error\":\"no session\"}")
        val license = if (user.marketAccess) "mobile_subscriber" else "none"
        StubServer.respond(exchange, 200, """{"guid":"${user.guid}","anonymousId":null,"userLicenseType":"$license","marketAccess":${user.marketAccess}}""")
    }

    private fun subscriptions(exchange: HttpExchange) {
        val form = StubServer.form(exchange)
        val token = Regex("\"purchaseToken\":\"([^\"]*)\"").find(form["receipt"].orEmpty())?.groupValues?.get(1)
        val (code, status) = validations[token] ?: (200 to "INVALID")
        if (exchange.requestURI.path.endsWith("/validate")) {
            validated += token.orEmpty()
            // An in-app-only subscriber gets a session of its own for a valid purchase.
            val lsid = if (status == "ACTIVE") newSession(addUser("", "", true)) else null
            val session = lsid?.let { ",\"gup_lsid\":\"$it\"" } ?: ""
            return StubServer.respond(exchange, code, """{"subscription_details":{"status":"$status"}$session}""")
        }
        val user = sessions[form["llsid"]]?.let { users[it] }
        if (user == null || status != "ACTIVE") return StubServer.respond(exchange, 403, "{\"error\":\"refused\"}")
        user.marketAccess = true
        syncedOrders.getOrPut(user.guid) { mutableListOf() } += form["orderId"].orEmpty()
        StubServer.respond(exchange, 200, """{"gup_lsid":"${newSession(user)}"}""")
    }

    private fun newSession(user: User): String = UUID.randomUUID().toString().also { sessions[it] = user.guid }

    private fun encode(value: String) = URLEncoder.encode(value, "UTF-8")
}
