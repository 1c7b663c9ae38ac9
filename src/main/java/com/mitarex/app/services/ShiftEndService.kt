/*
 * Performs an automatic checkout in the background when the service is started with an employee
 * id. onStartCommand reads the extras and launches performAutoCheckout on an IO coroutine scope.
 * That method builds the repositories and a DashboardViewModel, then calls autoCheckOut. On
 * success it reloads dashboard data, and in every case it stops the service afterwards. onDestroy
 * cancels the scope.
 */
package com.mitarex.app.services

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.util.Log

import com.mitarex.app.network.RetrofitClient
import com.mitarex.app.repository.AuthRepository
import com.mitarex.app.repository.DashboardRepository
import com.mitarex.app.viewmodels.DashboardViewModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Service to auto-checkout when shift ends
 */
class ShiftEndService : Service() {
    
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope for later starts; the scope
     * lives until onDestroy cancels it.
     */
    private val serviceScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        intent?.let {
            // A missing id reads as 0, which the check below rejects, so no checkout is launched.
            val employeeId = it.getIntExtra("employee_id", 0)
            val employeeName = it.getStringExtra("employee_name") ?: "Employee"
            val shiftEndTime = it.getStringExtra("shift_end_time") ?: ""
            
            if (employeeId > 0) {
                serviceScope.launch {
                    performAutoCheckout(employeeId, employeeName, shiftEndTime)
                }
            }
        }
        
        // If the system kills the service, it is not restarted with a null intent.
        return START_NOT_STICKY
    }
    
    private suspend fun performAutoCheckout(employeeId: Int, employeeName: String, shiftEndTime: String) {
        try {
            val context = applicationContext
            val authRepository = AuthRepository(context)
            val apiService = RetrofitClient.apiService
            val dashboardRepository = DashboardRepository(apiService)
            val dashboardViewModel = DashboardViewModel(authRepository, dashboardRepository)
            
            dashboardViewModel.setContext(context)
            
            // Perform auto-checkout
            val success = dashboardViewModel.autoCheckOut(context)
            
            // shiftEndTime only appears in this log message; it does not affect the checkout.
            if (success) {
                Log.d("ShiftEndService", "✅ Auto-checkout successful for $employeeName at shift end $shiftEndTime")
                
                // Refresh dashboard data
                dashboardViewModel.loadDashboardData()
            } else {
                Log.e("ShiftEndService", "❌ Auto-checkout failed for $employeeName")
            }
            
        } catch (e: Exception) {
            Log.e("ShiftEndService", "Error in auto-checkout: ${e.message}")
        } finally {
            // This runs after success, failure or a caught exception, so each launched checkout
            // ends the service.
            stopSelf()
        }
    }
    
    override fun onBind(intent: Intent?): IBinder? = null
    
    override fun onDestroy() {
        super.onDestroy()
        serviceScope.cancel()
    }
}
