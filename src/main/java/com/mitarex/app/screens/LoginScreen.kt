/*
 * Sign-in screen. The two fields, the loading flag and the error text live in remembered state,
 * and Sign In reads them. When both fields are filled, a tap clears the error, shows a spinner and
 * runs AuthRepository.login in a coroutine tied to this composition. Success replaces this screen
 * with the dashboard route, and failure shows the message under the button.
 */
package com.mitarex.app.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.mitarex.app.R
import com.mitarex.app.repository.AuthRepository
import kotlinx.coroutines.launch

/**
 * Mobile number and password; AuthRepository.login adds the device details. Its error messages
 * carry the error code after a '|', so only the part before it is shown.
 */
@Composable
fun LoginScreen(navController: NavController, authRepository: AuthRepository) {
    // remember keeps these values across recompositions only, not as saved state, so a recreated
    // activity starts with empty fields.
    var mobile by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var isLoading by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    // This scope is cancelled when the screen leaves the composition, and that also cancels a
    // login that is still running.
    val scope = rememberCoroutineScope()

    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Image(painter = painterResource(R.drawable.trafic_logo), contentDescription = "Logo", modifier = Modifier.size(96.dp))
        Spacer(Modifier.height(16.dp))
        Text("Duty Attendance Login", style = MaterialTheme.typography.headlineSmall)
        Spacer(Modifier.height(24.dp))
        // The tests' type() finds the fields by the "mobile" and "password" test tags, so renaming
        // the tags breaks those tests.
        OutlinedTextField(
            value = mobile,
            onValueChange = { mobile = it },
            label = { Text("Mobile Number") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
            modifier = Modifier.fillMaxWidth().testTag("mobile")
        )
        Spacer(Modifier.height(12.dp))
        OutlinedTextField(
            value = password,
            onValueChange = { password = it },
            label = { Text("Password") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            modifier = Modifier.fillMaxWidth().testTag("password")
        )
        Spacer(Modifier.height(24.dp))
        // While a login runs, the button is not in the tree at all, so a second tap cannot start a
        // second request.
        if (isLoading) {
            CircularProgressIndicator()
        } else {
            Button(
                onClick = {
                    // Empty fields are refused here, so no request is sent for them.
                    if (mobile.isBlank() || password.isBlank()) {
                        errorMessage = "Please enter mobile number and password"
                        return@Button
                    }
                    errorMessage = null
                    isLoading = true
                    scope.launch {
                        // Only the mobile is trimmed; the password is sent exactly as typed,
                        // spaces included. Because the check above uses isBlank, a mobile made
                        // only of spaces never gets here.
                        val result = authRepository.login(mobile.trim(), password)
                        // This is reset before the result is read, so after a failure the button
                        // is back for another try.
                        isLoading = false
                        result.onSuccess {
                            navController.navigate("dashboard") {
                                // Because popUpTo is inclusive, it removes the login entry itself,
                                // so Back from the dashboard does not come back here.
                                popUpTo("login") { inclusive = true }
                            }
                        }.onFailure { e ->
                            errorMessage = (e.message ?: "Login failed").substringBefore("|")
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth()
            ) {
                Text("Sign In")
            }
        }
        // The error stays on screen until the next tap that passes the blank check clears it.
        errorMessage?.let {
            Spacer(Modifier.height(16.dp))
            Text(it, color = MaterialTheme.colorScheme.error)
        }
    }
}
