package com.mitarex.app.viewmodels

import kotlinx.coroutines.flow.FlowCollector

internal class GeofenceStateCollector(
    private val model: DashboardViewModel,
    private val onExitTimeout: () -> Unit
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // Don't start geofence timer if employee is on hold or on leave
        val isOnHold = model._dashboardData.value?.holdDutyStatus?.isOnHold == true
        val isOnLeave = model.isEmployeeOnLeave()

        // A false value means outside the geofence. The 900-second timer starts only when no
        // session is active, so repeated exit emissions don't restart it.
        if (!value && !model._timerSessionActive.value && !isOnHold && !isOnLeave) {
            // Employee exited - start 15 min timer
            model.startBackgroundTimer(900, "geofence", onExitTimeout)
        } else if ((isOnHold || isOnLeave) && model._timerSessionActive.value) {
            // Employee is on hold or on leave - stop any running timers
            model.stopBackgroundTimer()
        }
    }
}
