/*
 * Hosts the app's entry activity, which creates an AuthRepository, asks for location permission,
 * picks a start screen and shows a Compose navigation graph with two routes, "login" and
 * "dashboard". The start route comes from the "start_destination" intent extra or, without it,
 * from login state. An invalid session overrides both: logout() is called and the route becomes
 * "login". AppNavigation checks login state again, so a user reaches the dashboard only when
 * logged in and the chosen route is "dashboard". On each resume, an invalid session for a
 * logged-in user leads to logout() and recreate(), guarded by isRecreating.
 */
package com.mitarex.app

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.core.content.ContextCompat
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.mitarex.app.repository.AuthRepository
import com.mitarex.app.screens.DashboardScreen
import com.mitarex.app.screens.LoginScreen
import com.mitarex.app.ui.theme.MitaRexTheme

class MainActivity : ComponentActivity() {
    private lateinit var authRepository: AuthRepository
    /**
     * Set just before recreate() so that onResume skips the session check again, and cleared in
     * onDestroy.
     */
    private var isRecreating = false

    /**
     * Registered as a field initializer so it exists before the activity starts, as the Activity
     * Result API requires. The branches only tell fine from coarse location, checking fine first,
     * and take no action.
     */
    private val locationPermissionRequest = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        when {
            permissions.getOrDefault(Manifest.permission.ACCESS_FINE_LOCATION, false) -> {
                // 精确位置权限已授予
            }
            permissions.getOrDefault(Manifest.permission.ACCESS_COARSE_LOCATION, false) -> {
                // 大致位置权限已授予
            }
            else -> {
                // 位置权限被拒绝
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // 初始化认证仓库
        authRepository = AuthRepository(this)
        
        // 请求位置权限
        requestLocationPermission()
        
        // 优先使用 intent 中指定的目标页面，否则根据登录状态决定
        val startDestination = intent.getStringExtra("start_destination")
            ?: getDefaultStartDestination()
            
        // 先检查会话是否有效
        val isSessionValid = authRepository.isSessionValid()
        // Checked before setContent so the first composition already uses "login". For example,
        // the extra "dashboard" with an invalid session still starts at "login".
        if (!isSessionValid) {
            // 如果会话无效，清除可能存在的无效数据
            authRepository.logout()
        }
            
        setContent {
            MitaRexTheme {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background
                ) {
                    AppNavigation(
                        authRepository = authRepository, 
                        startDestination = if (isSessionValid) startDestination else "login"
                    )
                }
            }
        }
    }
    
    /**
     * Reached only when the intent carries no "start_destination" extra.
     */
    private fun getDefaultStartDestination(): String {
        return if (authRepository.isLoggedIn()) "dashboard" else "login"
    }
    
    /**
     * The request is launched whenever fine location is missing, so a user who holds only coarse
     * location is asked again on each onCreate.
     */
    private fun requestLocationPermission() {
        when {
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED -> {
                // 已有精确位置权限
            }
            else -> {
                locationPermissionRequest.launch(
                    arrayOf(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                    )
                )
            }
        }
    }
    
    /**
     * Also runs right after onCreate. Logout and recreate happen only when the session is invalid
     * and the user still counts as logged in.
     */
    override fun onResume() {
        super.onResume()
        // 只在未重建的情况下检查会话
        if (!isRecreating) {
            // 已登录但会话无效时重新启动 Activity
            if (!authRepository.isSessionValid() && authRepository.isLoggedIn()) {
                // 防止递归重建
                isRecreating = true
                // 先清除登录信息
                authRepository.logout()
                // 重新启动 Activity
                recreate()
            }
        }
    }
    
    override fun onDestroy() {
        super.onDestroy()
        isRecreating = false
    }
}

@Composable
fun AppNavigation(
    authRepository: AuthRepository,
    startDestination: String
) {
    val navController = rememberNavController()
    
    // 先检查是否已登录
    val isLoggedIn = remember { authRepository.isLoggedIn() }

    // 确定实际的起始目标页面
    val actualStartDestination = when {
        // Any route other than "dashboard", including an unknown string from the intent, falls
        // back to "login". This way NavHost only gets a route that the graph defines.
        isLoggedIn -> if (startDestination == "dashboard") "dashboard" else "login"
        else -> "login"
    }
    
    NavHost(
        navController = navController,
        startDestination = actualStartDestination,
        builder = remember<NavGraphBuilder.() -> Unit>(navController, authRepository) {
            {
                composable("login") {
                    LoginScreen(navController = navController, authRepository = authRepository)
                }
                composable("dashboard") {
                    DashboardScreen(navController = navController, authRepository = authRepository)
                }
            }
        }
    )
}
