// Stand-in for the duty API server (the PHP endpoints under RetrofitClient's BASE_URL), which
// can't be had here. It serves every endpoint the app calls, in the JSON shapes of the app's
// network/ and models/ packages, and works from the data in seed.json beside it: passwords,
// device binding and approval, tokens, duty points and distances, sessions and hours, history
// pages, leave, Kamgiri sheets and unlock windows, the calendar and CSV export.
// Tests start it in-process; `mvn -q test-compile exec:java` (README) starts it alone on 127.0.0.1.
package stubs.api

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.util.Collections
import java.util.Locale
import java.util.UUID

class ApiStubServer(port: Int = 0) {

    private val gson: Gson = GsonBuilder().serializeNulls().create()
    private val server: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    /** The whole data set, as read from seed.json; the endpoints change it in place. */
    lateinit var data: JsonObject
        private set
    private val tokens = HashMap<String, Int>()

    /** Path of every request served, in order. */
    val requests: MutableList<String> = Collections.synchronizedList(mutableListOf())

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}/"

    init {
        reset()
        server.createContext("/") { exchange -> handle(exchange) }
    }

    fun start(): ApiStubServer = apply { server.start() }

    fun stop() = server.stop(0)

    /** Back to the seed data, with no tokens and no requests seen. */
    @Synchronized
    fun reset() {
        val seed = ApiStubServer::class.java.getResourceAsStream("/seed.json")
            ?: java.io.File("stubs/api/seed.json").inputStream()
        data = seed.reader().use { JsonParser.parseReader(it).asJsonObject }
        tokens.clear()
        requests.clear()
    }

    // ---------------------------------------------------------------- plumbing

    private class Reply(val status: Int, val body: ByteArray, val type: String)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.substringAfterLast('/')
        requests.add(path)
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val reply = try {
            synchronized(this) { route(path, body, exchange.requestHeaders.getFirst("Content-Type") ?: "") }
        } catch (e: Exception) {
            json(500, fail("Server error: ${e.message}"))
        }
        exchange.responseHeaders.add("Content-Type", reply.type)
        exchange.sendResponseHeaders(reply.status, reply.body.size.toLong())
        exchange.responseBody.use { it.write(reply.body) }
    }

    private fun route(path: String, body: String, contentType: String): Reply {
        if (contentType.startsWith("application/x-www-form-urlencoded")) {
            val form = body.split('&').filter { it.contains('=') }.associate {
                URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
            }
            return when (path) {
                "login.php" -> json(200, login(form))
                "check_device_status.php" -> json(200, deviceStatus(form))
                else -> json(404, fail("Unknown endpoint $path"))
            }
        }
        val req = if (body.isBlank()) JsonObject() else JsonParser.parseString(body).asJsonObject
        return when (path) {
            "dashboard.php" -> json(200, dashboard(req))
            "check_in.php" -> json(200, checkIn(req))
            "check_out.php" -> json(200, checkOut(req))
            "hold_duty.php" -> json(200, holdDuty(req))
            "get_employee_leave.php" -> json(200, leave(req))
            "kamgiri.php" -> json(200, kamgiri(req))
            "get_calendar.php" -> json(200, calendar(req))
            "attendance_export.php" -> export(req)
            else -> json(404, fail("Unknown endpoint $path"))
        }
    }

    private fun json(status: Int, obj: JsonObject) = Reply(status, gson.toJson(obj).toByteArray(), "application/json; charset=utf-8")

    private fun fail(message: String, vararg extra: Pair<String, Any?>) = result(false, message, null, *extra)

    private fun ok(message: String, payload: Any?) = result(true, message, payload)

    private fun result(success: Boolean, message: String, payload: Any?, vararg extra: Pair<String, Any?>) = JsonObject().apply {
        addProperty("success", success)
        addProperty("message", message)
        add("data", gson.toJsonTree(payload))
        extra.forEach { (k, v) -> add(k, gson.toJsonTree(v)) }
    }

    private fun list(name: String): JsonArray = data.getAsJsonArray(name)

    private fun JsonArray.objects() = map { it.asJsonObject }

    private fun JsonObject.str(key: String): String? = get(key)?.takeUnless { it.isJsonNull }?.asString

    private fun JsonObject.int(key: String): Int = get(key)?.takeUnless { it.isJsonNull }?.asString?.toDoubleOrNull()?.toInt() ?: 0

    private fun JsonObject.dbl(key: String): Double? = get(key)?.takeUnless { it.isJsonNull }?.asString?.toDoubleOrNull()

    private fun JsonObject.bool(key: String): Boolean = get(key)?.takeUnless { it.isJsonNull }?.asBoolean ?: false

    private fun nextId(name: String) = (list(name).objects().maxOfOrNull { it.int("id") } ?: 0) + 1

    private val stamp = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
    private fun now(): String = LocalDateTime.now().format(stamp)
    private fun today(): String = LocalDate.now().toString()
    private fun parseStamp(s: String) = LocalDateTime.parse(s, stamp)

    private fun employee(id: Int) = list("employees").objects().firstOrNull { it.int("id") == id }
    private fun stationName(emp: JsonObject) =
        list("stations").objects().firstOrNull { it.int("id") == emp.int("station_id") }?.str("name")

    private fun deviceOf(employeeId: Int) = list("devices").objects().firstOrNull { it.int("employee_id") == employeeId }

    private fun dutyPoint(id: Int) = list("duty_points").objects().firstOrNull { it.int("id") == id }

    private fun assignments(employeeId: Int) =
        list("duty_assignments").objects().filter { it.int("employee_id") == employeeId }.sortedBy { it.int("shift_number") }

    private fun sessions(employeeId: Int) = list("sessions").objects().filter { it.int("employee_id") == employeeId }

    private fun openSession(employeeId: Int) =
        sessions(employeeId).firstOrNull { it.str("status") == "active" || it.str("status") == "on_hold" }

    private fun leaveOn(employeeId: Int, date: String) = list("leaves").objects().firstOrNull {
        it.int("employee_id") == employeeId && it.str("status") == "approved" &&
            date >= it.str("leave_date_from")!! && date <= it.str("leave_date_to")!!
    }

    private fun requestEmployee(req: JsonObject) = employee(req.str("employee_id")?.toIntOrNull() ?: -1)

    // ---------------------------------------------------------------- sign-in and devices

    private fun login(form: Map<String, String>): JsonObject {
        val emp = list("employees").objects().firstOrNull { it.str("mobile") == form["mobile"] }
        if (emp == null || emp.str("password") != form["password"]) return fail("Invalid mobile number or password")
        val id = emp.int("id")
        val deviceId = form["device_id"].orEmpty()
        if (deviceId.isBlank()) return fail("Device ID is required")
        val thisDevice = list("devices").objects().firstOrNull { it.str("device_id") == deviceId }
        if (thisDevice != null && thisDevice.int("employee_id") != id) {
            return fail("This device is already registered to another employee.", "error_code" to "DEVICE_ALREADY_REGISTERED")
        }
        val bound = deviceOf(id)
        when {
            bound == null -> list("devices").add(JsonObject().apply {
                // An officer with no device is bound to the first one that signs in.
                addProperty("device_id", deviceId)
                addProperty("employee_id", id)
                addProperty("status", "approved")
                addProperty("device_name", form["device_name"])
            })
            bound.str("device_id") != deviceId ->
                return fail("This account is already logged in on another device.", "error_code" to "DEVICE_MISMATCH")
            bound.str("status") == "pending" ->
                return fail("Device approval request is pending.", "error_code" to "APPROVAL_PENDING")
            bound.str("status") == "rejected" ->
                return fail("Your device access has been rejected. Please contact administrator.",
                    "error_code" to "DEVICE_REJECTED", "requires_logout" to true)
        }
        val token = UUID.randomUUID().toString()
        tokens[token] = id
        emp.addProperty("last_login_at", now())
        return ok("Login successful", employeeJson(emp)).apply { addProperty("token", token) }
    }

    private fun employeeJson(emp: JsonObject) = JsonObject().apply {
        for (key in listOf("id", "station_id", "name", "buckle_no", "designation", "mobile", "hierarchy_order", "last_login_at")) {
            add(key, emp.get(key) ?: JsonNull.INSTANCE)
        }
        addProperty("station_name", stationName(emp))
        addProperty("device_id_registered", deviceOf(emp.int("id")) != null)
    }

    private fun deviceStatus(form: Map<String, String>): JsonObject {
        val id = form["employee_id"]?.toIntOrNull() ?: -1
        if (tokens[form["auth_token"]] != id) {
            return fail("Invalid session", "device_approved" to false, "device_approval_status" to "invalid")
        }
        val status = deviceOf(id)?.str("status") ?: "not_registered"
        val message = when (status) {
            "approved" -> "Device approved"
            "pending" -> "Device approval is pending. Please wait for admin approval."
            "rejected" -> "Your device access has been rejected. Please contact administrator."
            "change_requested" -> "Device change request is pending with admin."
            else -> "Device not approved"
        }
        return result(true, message, null, "device_approved" to (status == "approved"),
            "device_approval_status" to status, "approved_device_id" to deviceOf(id)?.str("device_id"),
            "requires_logout" to (status == "rejected"))
    }

    // ---------------------------------------------------------------- dashboard

    private fun hours(session: JsonObject): Double {
        val end = session.str("check_out")?.let(::parseStamp) ?: LocalDateTime.now()
        return Duration.between(parseStamp(session.str("check_in")!!), end).toMinutes() / 60.0
    }

    private fun fmtHours(h: Double) = String.format(Locale.US, "%.2f", h)

    private fun time(s: String?) = s?.substringAfter(' ')

    private fun currentAssignment(employeeId: Int): JsonObject? {
        val now = LocalTime.now().toString()
        val all = assignments(employeeId)
        return all.firstOrNull { now >= it.str("shift_start_time")!! && now <= it.str("shift_end_time")!! }
            ?: all.firstOrNull { now < it.str("shift_start_time")!! } ?: all.lastOrNull()
    }

    private fun dutyView(a: JsonObject): JsonObject {
        val point = dutyPoint(a.int("duty_point_id"))!!
        val now = LocalTime.now().toString()
        return JsonObject().apply {
            addProperty("duty_point_id", point.int("id"))
            for (k in listOf("point_name", "location_address", "latitude", "longitude", "geofence_radius")) add(k, point.get(k))
            for (k in listOf("shift_start_time", "shift_end_time", "shift_number", "grace_period_minutes")) add(k, a.get(k))
            addProperty("duty_date", today())
            addProperty("is_recurring", a.bool("is_recurring"))
            addProperty("is_shift_over", now > a.str("shift_end_time")!!)
            addProperty("is_shift_active", now >= a.str("shift_start_time")!! && now <= a.str("shift_end_time")!!)
            addProperty("is_future_shift", now < a.str("shift_start_time")!!)
        }
    }

    private fun statusOf(daySessions: List<JsonObject>): Triple<String, String, String> = when {
        daySessions.any { it.str("status") == "on_hold" } -> Triple("on_hold", "On Hold", "#FF9800")
        daySessions.any { it.str("status") == "active" } -> Triple("active", "On Duty", "#2196F3")
        daySessions.isNotEmpty() -> Triple("present", "Present", "#4CAF50")
        else -> Triple("absent", "Absent", "#F44336")
    }

    private fun historyRows(employeeId: Int): List<JsonObject> =
        sessions(employeeId).groupBy { Triple(it.str("date")!!, it.int("duty_point_id"), it.int("shift_number")) }
            .map { (key, group) ->
                val sorted = group.sortedBy { it.str("check_in") }
                val assignment = assignments(employeeId).firstOrNull { it.int("shift_number") == key.third }
                val (status, text, color) = statusOf(sorted)
                JsonObject().apply {
                    addProperty("date", key.first)
                    addProperty("duty_point", dutyPoint(key.second)?.str("point_name"))
                    addProperty("shift_number", key.third)
                    addProperty("shift_start", assignment?.str("shift_start_time"))
                    addProperty("shift_end", assignment?.str("shift_end_time"))
                    addProperty("check_in_time", time(sorted.first().str("check_in")))
                    addProperty("check_out_time", time(sorted.last().str("check_out")))
                    addProperty("working_hours", fmtHours(sorted.sumOf { hours(it) }))
                    addProperty("total_working_hours", fmtHours(sorted.sumOf { hours(it) }))
                    addProperty("status", status)
                    addProperty("status_text", text)
                    addProperty("status_color", color)
                    addProperty("session_status", sorted.last().str("status"))
                    addProperty("session_id", sorted.last().int("id"))
                    add("sessions", JsonArray().apply {
                        sorted.forEachIndexed { i, s ->
                            add(JsonObject().apply {
                                addProperty("checkIn", time(s.str("check_in")))
                                addProperty("checkOut", time(s.str("check_out")))
                                addProperty("workingHours", fmtHours(hours(s)))
                                addProperty("status", s.str("status"))
                                addProperty("id", s.int("id"))
                                addProperty("session_instance", i + 1)
                            })
                        }
                    })
                    addProperty("session_count", sorted.size)
                    addProperty("is_completed", sorted.all { it.str("status") == "completed" })
                }
            }.sortedWith(compareByDescending<JsonObject> { it.str("date") }.thenByDescending { it.int("shift_number") })

    private fun dashboard(req: JsonObject): JsonObject {
        val emp = requestEmployee(req) ?: return fail("Employee not found")
        val id = emp.int("id")
        if (deviceOf(id)?.str("status") != "approved") return fail("Device not approved")
        val today = today()
        val assignment = currentAssignment(id)
        val open = openSession(id)
        val onHold = open?.str("status") == "on_hold"
        val onLeave = leaveOn(id, today) != null
        val todays = sessions(id).filter { it.str("date") == today }.sortedBy { it.str("check_in") }

        var rows = historyRows(id)
        req.str("search")?.takeIf { it.isNotBlank() }?.let { q ->
            rows = rows.filter { it.str("duty_point")?.contains(q, ignoreCase = true) == true || it.str("date")!!.contains(q) }
        }
        req.str("date")?.takeIf { it.isNotBlank() }?.let { d -> rows = rows.filter { it.str("date") == d } }
        val limit = req.int("limit").takeIf { it > 0 } ?: 10
        val page = req.int("page").coerceAtLeast(1)
        val pageRows = rows.drop((page - 1) * limit).take(limit)

        val holdInfo = if (onHold) JsonObject().apply {
            addProperty("reason", open!!.str("hold_reason"))
            addProperty("started_at", open.str("hold_start"))
            addProperty("status", "active")
        } else null
        val actionStatus = JsonObject().apply {
            addProperty("is_shift_over", assignment?.let { LocalTime.now().toString() > it.str("shift_end_time")!! } ?: false)
            addProperty("shift_start_time", assignment?.str("shift_start_time"))
            addProperty("shift_end_time", assignment?.str("shift_end_time"))
            addProperty("has_duty", assignment != null)
            addProperty("has_active_session", open != null)
            // Shown on leave too: the check-in itself is refused then.
            addProperty("show_check_in", assignment != null && open == null)
            addProperty("show_check_out", open != null)
            addProperty("show_hold_duty", open != null && !onHold)
            addProperty("show_resume_duty", onHold)
            addProperty("is_on_hold", onHold)
            addProperty("can_checkin", assignment != null && open == null && !onLeave)
            addProperty("can_checkout", open != null)
            addProperty("active_session_time", time(open?.str("check_in")))
            addProperty("message", when {
                onLeave -> "You are on approved leave today"
                onHold -> "Duty is on hold"
                open != null -> "You are on duty since ${time(open.str("check_in"))}"
                assignment == null -> "No duty assigned for today"
                else -> "Ready to check in"
            })
            addProperty("warning_message", if (onHold) "Resume duty before leaving the hold" else null)
            addProperty("total_duties", assignments(id).size)
            add("duty_names", gson.toJsonTree(assignments(id).map { dutyPoint(it.int("duty_point_id"))?.str("point_name") }))
            add("shift_timings", gson.toJsonTree(assignments(id).map { "${it.str("shift_start_time")} - ${it.str("shift_end_time")}" }))
            add("hold_duty_info", holdInfo)
            addProperty("session_number", if (open != null) todays.size else todays.size + 1)
            addProperty("total_sessions", todays.size)
            val lastAuto = todays.lastOrNull()?.takeIf { it.bool("is_auto_checkout") && open == null }
            addProperty("auto_checkout_triggered", lastAuto != null)
            addProperty("auto_checkout_message", lastAuto?.let { "You were checked out automatically at ${time(it.str("check_out"))}" })
        }
        val month = YearMonth.now()
        val monthSessions = sessions(id).filter { it.str("date")!!.startsWith(month.toString()) }
        val presentDays = monthSessions.map { it.str("date") }.distinct().size
        val leaveDays = (1..LocalDate.now().dayOfMonth).count { leaveOn(id, month.atDay(it).toString()) != null }
        val data = JsonObject().apply {
            add("current_duty", assignment?.let(::dutyView))
            add("all_duties", JsonArray().apply { assignments(id).forEach { add(dutyView(it)) } })
            addProperty("total_duties", assignments(id).size)
            add("today_attendance", todays.lastOrNull()?.let { s ->
                JsonObject().apply {
                    addProperty("id", s.int("id"))
                    addProperty("date", s.str("date"))
                    addProperty("check_in_time", time(s.str("check_in")))
                    addProperty("check_out_time", time(s.str("check_out")))
                    addProperty("working_hours", fmtHours(hours(s)))
                    addProperty("status", s.str("status"))
                    addProperty("is_auto_checkout", s.bool("is_auto_checkout"))
                }
            })
            val (status, text, color) = statusOf(todays)
            add("attendance_status", JsonObject().apply {
                addProperty("status", status)
                addProperty("status_text", text)
                addProperty("status_color", color)
                addProperty("is_checked_in", open != null)
                addProperty("is_checked_out", todays.isNotEmpty() && open == null)
            })
            add("attendance_history", JsonArray().apply { pageRows.forEach { add(it) } })
            addProperty("total_history", rows.size)
            add("monthly_stats", JsonObject().apply {
                addProperty("present_days", presentDays)
                // Days before today with neither a session nor a leave.
                addProperty("absent_days", (1 until LocalDate.now().dayOfMonth).map { month.atDay(it).toString() }
                    .count { day -> monthSessions.none { it.str("date") == day } && leaveOn(id, day) == null })
                addProperty("leave_days", leaveDays)
                addProperty("total_hours", fmtHours(monthSessions.sumOf { hours(it) }))
            })
            addProperty("station_name", stationName(emp))
            add("employee", JsonObject().apply {
                for (k in listOf("id", "name", "buckle_no", "designation", "mobile", "station_id")) add(k, emp.get(k))
                addProperty("station_name", stationName(emp))
                addProperty("device_bound", deviceOf(id) != null)
                addProperty("last_login_device", deviceOf(id)?.str("device_name"))
            })
            add("action_status", actionStatus)
            add("hold_duty_status", JsonObject().apply {
                addProperty("is_on_hold", onHold)
                addProperty("can_hold_duty", open != null && !onHold && !onLeave)
                addProperty("can_resume_duty", onHold)
                add("hold_duty_info", holdInfo)
                addProperty("hold_duty_active", onHold)
            })
            add("shift_timings", actionStatus.get("shift_timings"))
            add("duty_names", actionStatus.get("duty_names"))
            addProperty("has_active_duty", open != null)
            addProperty("all_shifts_over", assignments(id).all { LocalTime.now().toString() > it.str("shift_end_time")!! })
            add("auto_checkout", actionStatus.get("auto_checkout_triggered"))
            add("auto_checkout_message", actionStatus.get("auto_checkout_message"))
            addProperty("hold_duty_active", onHold)
            addProperty("hold_duty_message", if (onHold) "On hold: ${open!!.str("hold_reason")}" else null)
            add("shift_attendance", JsonArray().apply {
                assignments(id).forEach { a ->
                    val mine = todays.filter { it.int("shift_number") == a.int("shift_number") }
                    val (st, txt, col) = statusOf(mine)
                    add(JsonObject().apply {
                        addProperty("shift_number", a.int("shift_number"))
                        addProperty("duty_point_name", dutyPoint(a.int("duty_point_id"))?.str("point_name"))
                        addProperty("shift_start_time", a.str("shift_start_time"))
                        addProperty("shift_end_time", a.str("shift_end_time"))
                        add("sessions", JsonArray().apply {
                            mine.forEachIndexed { i, s ->
                                add(JsonObject().apply {
                                    addProperty("session_instance", i + 1)
                                    addProperty("checkInTime", time(s.str("check_in")))
                                    addProperty("checkOutTime", time(s.str("check_out")))
                                    addProperty("status", s.str("status"))
                                })
                            }
                        })
                        addProperty("total_sessions", mine.size)
                        addProperty("total_hours", fmtHours(mine.sumOf { hours(it) }))
                        addProperty("status", st)
                        addProperty("status_text", txt)
                        addProperty("status_color", col)
                        addProperty("has_session", mine.isNotEmpty())
                    })
                }
            })
            add("today_sessions", JsonArray().apply {
                todays.forEachIndexed { i, s ->
                    val a = assignments(id).firstOrNull { it.int("shift_number") == s.int("shift_number") }
                    add(JsonObject().apply {
                        addProperty("id", s.int("id"))
                        addProperty("session_number", i + 1)
                        addProperty("check_in_time", time(s.str("check_in")))
                        addProperty("check_out_time", time(s.str("check_out")))
                        addProperty("status", s.str("status"))
                        addProperty("hold_start_time", time(s.str("hold_start")))
                        addProperty("hold_reason", s.str("hold_reason"))
                        addProperty("duty_point", dutyPoint(s.int("duty_point_id"))?.str("point_name"))
                        addProperty("shift_number", s.int("shift_number"))
                        addProperty("shift_start_time", a?.str("shift_start_time"))
                        addProperty("shift_end_time", a?.str("shift_end_time"))
                    })
                }
            })
            addProperty("session_count", todays.size)
        }
        return ok("Dashboard loaded", data)
    }

    // ---------------------------------------------------------------- attendance actions

    private fun checkIn(req: JsonObject): JsonObject {
        val emp = requestEmployee(req) ?: return fail("Employee not found")
        val id = emp.int("id")
        if (leaveOn(id, today()) != null) return fail("You are on approved leave today. Check-in is not allowed.")
        if (openSession(id) != null) return fail("You are already checked in.")
        val assignment = currentAssignment(id) ?: return fail("No duty assigned for today.")
        val point = dutyPoint(assignment.int("duty_point_id"))!!
        val lat = req.dbl("latitude") ?: return fail("Location is required for check-in.")
        val lng = req.dbl("longitude") ?: return fail("Location is required for check-in.")
        val distance = distanceMetres(lat, lng, point.dbl("latitude")!!, point.dbl("longitude")!!)
        val radius = point.int("geofence_radius")
        if (distance > radius) {
            return fail("You are ${distance.toInt()} m away from ${point.str("point_name")}. " +
                "Check-in is allowed within $radius m.")
        }
        val session = JsonObject().apply {
            addProperty("id", nextId("sessions"))
            addProperty("employee_id", id)
            addProperty("date", today())
            addProperty("duty_point_id", point.int("id"))
            addProperty("shift_number", assignment.int("shift_number"))
            addProperty("check_in", now())
            add("check_out", JsonNull.INSTANCE)
            addProperty("status", "active")
            addProperty("is_auto_checkout", false)
        }
        list("sessions").add(session)
        return ok("Check-in successful", mapOf("attendance_id" to session.int("id"), "check_in_time" to time(session.str("check_in"))))
    }

    private fun checkOut(req: JsonObject): JsonObject {
        val emp = requestEmployee(req) ?: return fail("Employee not found")
        val open = openSession(emp.int("id")) ?: return fail("No active check-in found.")
        open.addProperty("check_out", now())
        open.addProperty("status", "completed")
        open.addProperty("is_auto_checkout", req.bool("is_auto_checkout"))
        return ok("Check-out successful", mapOf(
            "attendance_id" to open.int("id"),
            "check_out_time" to time(open.str("check_out")),
            "total_hours" to fmtHours(hours(open))
        ))
    }

    private fun holdDuty(req: JsonObject): JsonObject {
        val emp = requestEmployee(req) ?: return fail("Employee not found")
        val open = openSession(emp.int("id")) ?: return fail("No active duty session.")
        return when (req.str("action")) {
            "hold" -> {
                if (open.str("status") == "on_hold") return fail("Duty is already on hold.")
                if (leaveOn(emp.int("id"), today()) != null) return fail("You are on approved leave today.")
                val reason = req.str("reason")?.trim().orEmpty()
                if (reason.length < 3) return fail("A reason of at least 3 characters is required.")
                open.addProperty("status", "on_hold")
                open.addProperty("hold_reason", reason)
                open.addProperty("hold_start", now())
                ok("Hold duty activated", mapOf("hold_id" to open.int("id"), "status" to "on_hold"))
            }
            "resume" -> {
                if (open.str("status") != "on_hold") return fail("Duty is not on hold.")
                open.addProperty("status", "active")
                open.remove("hold_reason")
                open.remove("hold_start")
                ok("Duty resumed", mapOf("hold_id" to open.int("id"), "status" to "active"))
            }
            else -> fail("Unknown action")
        }
    }

    private fun distanceMetres(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        val r = 6_371_000.0
        val dLat = Math.toRadians(lat2 - lat1)
        val dLng = Math.toRadians(lng2 - lng1)
        val a = Math.sin(dLat / 2).let { it * it } +
            Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2).let { it * it }
        return 2 * r * Math.asin(Math.sqrt(a))
    }

    private fun leave(req: JsonObject): JsonObject {
        val emp = requestEmployee(req) ?: return fail("Employee not found")
        val today = today()
        // The leave covering today, else the next one, else the latest one.
        val mine = list("leaves").objects().filter { it.int("employee_id") == emp.int("id") && it.str("status") == "approved" }
        val leave = leaveOn(emp.int("id"), today)
            ?: mine.filter { it.str("leave_date_from")!! > today }.minByOrNull { it.str("leave_date_from")!! }
            ?: mine.maxByOrNull { it.str("leave_date_to")!! }
            ?: return fail("No leave found")
        return ok("Leave found", leave)
    }

    // ---------------------------------------------------------------- Kamgiri

    private fun unlockedUntil(employeeId: Int, date: String): String? = list("kamgiri_unlocks").objects().firstOrNull {
        it.int("employee_id") == employeeId && it.str("date") == date && it.str("unlocked_until")!! > now()
    }?.str("unlocked_until")

    private fun submission(employeeId: Int, templateId: Int, date: String) = list("kamgiri_submissions").objects()
        .firstOrNull { it.int("employee_id") == employeeId && it.int("template_id") == templateId && it.str("date") == date }

    private fun templatesFor(employeeId: Int) = list("kamgiri_templates").objects()
        .filter { t -> t.getAsJsonArray("assigned_to").any { it.asInt == employeeId } }

    private fun submissionJson(s: JsonObject, template: JsonObject, canEdit: Boolean, unlockedUntil: String?) = JsonObject().apply {
        addProperty("id", s.int("id"))
        addProperty("template_id", s.int("template_id"))
        addProperty("employee_id", s.int("employee_id"))
        addProperty("submission_date", s.str("date"))
        add("data", s.get("data"))
        addProperty("status", "submitted")
        addProperty("submitted_at", s.str("submitted_at"))
        addProperty("updated_at", s.str("updated_at"))
        addProperty("template_name", template.str("template_name"))
        addProperty("can_edit", canEdit)
        addProperty("is_unlocked", unlockedUntil != null)
        addProperty("unlocked_until", unlockedUntil)
    }

    private fun kamgiri(req: JsonObject): JsonObject {
        val emp = requestEmployee(req) ?: return fail("Employee not found")
        val id = emp.int("id")
        val action = req.str("action")
        val date = req.str(if (action == "save") "submission_date" else "date") ?: today()
        val unlocked = unlockedUntil(id, date)
        val canEdit = date == today() || unlocked != null
        return when (action) {
            "get" -> {
                val templates = templatesFor(id).map { t ->
                    val s = submission(id, t.int("id"), date)
                    JsonObject().apply {
                        addProperty("template_id", t.int("id"))
                        for (k in listOf("template_name", "description", "columns", "row_headers", "rows_count",
                            "has_total", "total_label", "has_row_total", "row_total_label")) add(k, t.get(k))
                        add("submission", s?.let { submissionJson(it, t, canEdit, unlocked) })
                        addProperty("is_submitted", s != null)
                        addProperty("can_edit", canEdit)
                        addProperty("submission_date", date)
                        addProperty("has_assignment", true)
                        addProperty("is_unlocked", unlocked != null)
                        addProperty("unlocked_until", unlocked)
                    }
                }
                ok("Kamgiri loaded", JsonObject().apply {
                    addProperty("has_assignment", templates.isNotEmpty())
                    add("templates", gson.toJsonTree(templates))
                    addProperty("total_templates", templates.size)
                    addProperty("all_submitted", templates.all { it.bool("is_submitted") })
                    addProperty("submission_date", date)
                    addProperty("is_today", date == today())
                })
            }
            "save" -> {
                val template = templatesFor(id).firstOrNull { it.int("id") == req.int("template_id") }
                    ?: return fail("Template not assigned")
                if (!canEdit) return fail("Kamgiri for $date is locked")
                val values = req.getAsJsonObject("data") ?: return fail("No data")
                val existing = submission(id, template.int("id"), date)
                val s = existing ?: JsonObject().apply {
                    addProperty("id", nextId("kamgiri_submissions"))
                    addProperty("employee_id", id)
                    addProperty("template_id", template.int("id"))
                    addProperty("date", date)
                    addProperty("submitted_at", now())
                    list("kamgiri_submissions").add(this)
                }
                s.add("data", values)
                s.addProperty("updated_at", now())
                ok(if (existing == null) "Kamgiri submitted" else "Kamgiri updated", submissionJson(s, template, canEdit, unlocked))
            }
            "history" -> {
                val limit = req.int("limit").takeIf { it > 0 } ?: 100
                val rows = list("kamgiri_submissions").objects().filter { it.int("employee_id") == id }
                    .sortedByDescending { it.str("date") }.take(limit).mapNotNull { s ->
                        val t = list("kamgiri_templates").objects().firstOrNull { it.int("id") == s.int("template_id") } ?: return@mapNotNull null
                        historyJson(s, t, unlockedUntil(id, s.str("date")!!))
                    }
                ok("History loaded", rows)
            }
            "get_by_date" -> {
                val s = list("kamgiri_submissions").objects().firstOrNull { it.int("employee_id") == id && it.str("date") == date }
                    ?: return fail("No Kamgiri submission for $date")
                val t = list("kamgiri_templates").objects().first { it.int("id") == s.int("template_id") }
                ok("Submission loaded", historyJson(s, t, unlocked))
            }
            else -> fail("Unknown action")
        }
    }

    private fun historyJson(s: JsonObject, t: JsonObject, unlocked: String?) = JsonObject().apply {
        addProperty("id", s.int("id"))
        addProperty("date", s.str("date"))
        addProperty("template_id", t.int("id"))
        addProperty("template_name", t.str("template_name"))
        add("row_headers", t.get("row_headers"))
        add("columns", t.get("columns"))
        add("data", s.get("data"))
        addProperty("status", "submitted")
        addProperty("submitted_at", s.str("submitted_at"))
        addProperty("updated_at", s.str("updated_at"))
        addProperty("can_edit", s.str("date") == today() || unlocked != null)
        addProperty("is_unlocked", unlocked != null)
        addProperty("unlocked_until", unlocked)
        addProperty("has_row_total", t.bool("has_row_total"))
    }

    // ---------------------------------------------------------------- calendar and export

    private fun calendar(req: JsonObject): JsonObject {
        val emp = requestEmployee(req) ?: return fail("Employee not found")
        val id = emp.int("id")
        val month = runCatching { YearMonth.of(req.int("year"), req.int("month")) }.getOrNull() ?: return fail("Invalid month")
        val today = LocalDate.now()
        val days = (1..month.lengthOfMonth()).map { d ->
            val date = month.atDay(d)
            val key = date.toString()
            val daySessions = sessions(id).filter { it.str("date") == key }.sortedBy { it.str("check_in") }
            val attendance: JsonObject? = when {
                daySessions.isNotEmpty() -> {
                    val (status, _, color) = statusOf(daySessions)
                    JsonObject().apply {
                        addProperty("status", status)
                        addProperty("check_in", time(daySessions.first().str("check_in")))
                        addProperty("check_out", time(daySessions.last().str("check_out")))
                        addProperty("working_hours", fmtHours(daySessions.sumOf { hours(it) }))
                        addProperty("status_color", color)
                    }
                }
                leaveOn(id, key) != null -> JsonObject().apply {
                    addProperty("status", "leave")
                    addProperty("status_color", "#9C27B0")
                }
                date.isBefore(today) && assignments(id).isNotEmpty() -> JsonObject().apply {
                    addProperty("status", "absent")
                    addProperty("status_color", "#F44336")
                }
                else -> null
            }
            JsonObject().apply {
                addProperty("date", key)
                addProperty("day", d)
                addProperty("is_today", date == today)
                add("attendance", attendance)
                addProperty("kamgiri_submitted", list("kamgiri_submissions").objects().any { it.int("employee_id") == id && it.str("date") == key })
                addProperty("is_unlocked", unlockedUntil(id, key) != null)
                addProperty("status_color", attendance?.str("status_color"))
            }
        }
        return ok("Calendar loaded", JsonObject().apply {
            addProperty("month", month.monthValue)
            addProperty("year", month.year)
            add("days", gson.toJsonTree(days))
        })
    }

    private fun export(req: JsonObject): Reply {
        val emp = requestEmployee(req) ?: return json(404, fail("Employee not found"))
        val start = runCatching { LocalDate.parse(req.str("start_date")) }.getOrNull()
        val end = runCatching { LocalDate.parse(req.str("end_date")) }.getOrNull()
        if (start == null || end == null || end.isBefore(start)) return json(400, fail("Invalid date range"))
        if (req.str("format")?.lowercase() != "csv") return json(400, fail("Only CSV export is supported"))
        val csv = StringBuilder("Date,Duty Point,Shift,Check In,Check Out,Working Hours,Status,Auto Checkout\n")
        sessions(emp.int("id")).filter { LocalDate.parse(it.str("date")) in start..end }.sortedBy { it.str("check_in") }.forEach {
            csv.append(listOf(it.str("date"), dutyPoint(it.int("duty_point_id"))?.str("point_name"), it.int("shift_number"),
                time(it.str("check_in")), time(it.str("check_out")).orEmpty(), fmtHours(hours(it)), it.str("status"),
                if (it.bool("is_auto_checkout")) "Yes" else "No").joinToString(",")).append('\n')
        }
        return Reply(200, csv.toString().toByteArray(), "text/csv; charset=utf-8")
    }

    companion object {
        /** Starts the stand-in alone: port from the first argument or api.port, default 8080. */
        @JvmStatic
        fun main(args: Array<String>) {
            val port = args.firstOrNull()?.toInt() ?: System.getProperty("api.port")?.toInt() ?: 8080
            val server = ApiStubServer(port).start()
            println("API stand-in listening on ${server.baseUrl} (set -Dapi.base.url=${server.baseUrl})")
        }
    }
}
