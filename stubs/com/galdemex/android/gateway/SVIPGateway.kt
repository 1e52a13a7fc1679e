// Stand-in for the studio's SVIP gateway: an HTTP server on loopback at /svip/gateway.do, with
// devices, accounts, the app catalogue (from a data file) and Play's orders (none at first) in memory.
package com.galdemex.android.gateway

import com.auth0.jwt.JWT
import com.galdemex.android.jobj.*
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

class SVIPGateway(port: Int = 0, catalogueFile: String = "stubs/svip-catalogue.json") {
    // apps: package name to its status and products; groups: the studio's apps as listed.
    class Catalogue(val apps: MutableMap<String, AppInfo>, val groups: Array<Array<App>>)
    // owner is the device an order belongs to, null until bound.
    class Order(val product: String, val expire: Long, var owner: String? = null)

    private val gson = Gson()
    val catalogue: Catalogue = gson.fromJson(File(catalogueFile).readText(), Catalogue::class.java)
    val devices = mutableMapOf<String, Int>() // device id to the uid of its account, 0 without one
    private val packages = mutableMapOf<String, String>() // device id to its app's package
    val accounts = mutableMapOf<Int, String>() // uid to the Google subject, "" for a device account
    val orders = mutableMapOf<String, Order>()
    private var lastUid = 0
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val url = "http://${server.address.address.hostAddress}:${server.address.port}/svip/gateway.do"

    init {
        server.createContext("/svip/gateway.do") { exchange ->
            val body = exchange.requestBody.reader().readText()
            // A request it can't read, such as a bad ID token, answers a failure code.
            val reply = runCatching { synchronized(this) { answer(body) } }.getOrElse { mapOf("code" to RespCode.Failed.value) }
            val answer = gson.toJson(reply).toByteArray()
            exchange.sendResponseHeaders(200, answer.size.toLong())
            exchange.responseBody.use { it.write(answer) }
        }
        server.start()
    }

    private fun answer(body: String): Any {
        val json = JsonParser.parseString(body).asJsonObject
        val device = json.get("deviceId")?.asString ?: ""
        val ok = RespCode.OK.value
        val cmd = json.get("cmd")?.asString
        if (cmd != "login" && device !in devices) {
            return mapOf("code" to RespCode.Failed.value)
        }
        return when (cmd) {
            "login" -> {
                val req = gson.fromJson(json, LoginReq::class.java)
                packages[device] = req.packageName
                devices.putIfAbsent(device, 0)
                LoginResp(catalogue.apps[req.packageName] ?: AppInfo(), user(device), link(device), catalogue.groups)
            }
            "registerWithDevice" -> {
                devices[device] = newAccount("")
                RegisterWithDeviceResp(ok, user(device))
            }
            "signIn" -> {
                val subject = JWT.decode(json.get("idToken").asString).subject
                devices[device] = accounts.entries.firstOrNull { it.value == subject }?.key ?: newAccount(subject)
                SignInResp(ok, user(device), link(device))
            }
            "checkPurchase" -> CheckPurchaseResp(ok, user(device), link(device))
            "bindPurchase" -> {
                gson.fromJson(json, BindPurchaseReq::class.java).orderIds.mapNotNull { orders[it] }
                    .filter { it.owner == null }.forEach { it.owner = device }
                BindPurchaseResp(ok, user(device))
            }
            "logout" -> {
                devices[device] = 0
                mapOf("code" to ok)
            }
            "cancelAccount" -> {
                accounts.remove(devices[device])
                devices[device] = 0
                mapOf("code" to ok)
            }
            else -> mapOf("code" to RespCode.Failed.value)
        }
    }

    private fun newAccount(subject: String): Int {
        accounts[++lastUid] = subject
        return lastUid
    }

    // The order held longest, among those of this device and of the devices on its account.
    private fun held(device: String): Order? {
        val uid = devices[device] ?: 0
        return orders.values.filter { it.owner == device || (uid > 0 && devices[it.owner] == uid) }.maxByOrNull { it.expire }
    }

    private fun user(device: String): User {
        val uid = devices[device] ?: 0
        val order = held(device)
        val type = catalogue.apps[packages[device]]?.products?.firstOrNull { it.pid == order?.product }?.type ?: 0
        return User(uid, accounts[uid] ?: "", type, type in 1..100, order?.expire ?: 0)
    }

    // Play's page for a held subscription, else "".
    private fun link(device: String): String {
        val product = held(device)?.takeIf { user(device).subsed }?.product ?: return ""
        return "https://play.google.com/store/account/subscriptions?sku=$product&package=${packages[device]}"
    }
}
