@file:JvmName("MainActivityKt")

package com.mitarex.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.mitarex.app.repository.AuthRepository
import com.mitarex.app.screens.DashboardScreen
import com.mitarex.app.screens.LoginScreen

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
        // Any destination other than "dashboard" falls back to "login", so NavHost never starts on
        // an unregistered route.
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
