package com.lanlato.strider

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.core.content.ContextCompat

class MainActivity : ComponentActivity() {

  private val needed: Array<String>
    get() = buildList {
      add(Manifest.permission.ACTIVITY_RECOGNITION)
      // POST_NOTIFICATIONS only exists from API 33, so older devices request activity recognition
      // alone.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        add(Manifest.permission.POST_NOTIFICATIONS)
      }
    }.toTypedArray()

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContent {
      // Seeded from the live permission check, so a recreated activity reflects the current grant.
      var granted by remember { mutableStateOf(hasActivityPermission()) }
      // Only activity recognition decides the screen; a denied notification permission still
      // leaves granted true.
      val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
      ) { result ->
        granted = result[Manifest.permission.ACTIVITY_RECOGNITION] == true || hasActivityPermission()
        if (granted) StepService.start(this) // start counting once the user allows it
      }
      // Start counting as soon as we launch — not only after the home screen appears.
      LaunchedEffect(Unit) {
        // Runs once when first composed; a grant given later starts the service from the launcher
        // callback instead.
        if (granted) StepService.start(this@MainActivity) else launcher.launch(needed)
      }

      MaterialTheme(colorScheme = darkColorScheme(primary = Accent, background = Bg, surface = Panel)) {
        Surface(Modifier.fillMaxSize(), color = Bg) {
          if (granted) HomeScreen()
          else PermissionScreen { launcher.launch(needed) }
        }
      }
    }
  }

  private fun hasActivityPermission() =
    ContextCompat.checkSelfPermission(
      this, Manifest.permission.ACTIVITY_RECOGNITION
    ) == PackageManager.PERMISSION_GRANTED
}
