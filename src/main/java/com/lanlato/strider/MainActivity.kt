/*
 * Hosts the app's whole interface: the activity asks for the activity-recognition permission (plus
 * notifications on Android 13 and later), starts StepService once it is granted, and otherwise
 * shows a screen whose button repeats the request. HomeScreen collects StepStore's state flow and
 * hands its values down to the ring, stat cards and weekly chart, which only draw what they are
 * given. Settings changes travel the other way: the dialog's steppers and switch call setGoal,
 * setStride, setWeight and setMetric in coroutines. The screen reads nothing but that state, so
 * displayed values change only when the flow emits them.
 */
package com.lanlato.strider

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DirectionsWalk
import androidx.compose.material.icons.filled.LocalFireDepartment
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Straighten
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import java.time.format.TextStyle
import java.util.Locale
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

/**
 * Palette shared by every composable below: Bg fills the screen, Panel backs cards and the dialog,
 * Accent marks progress and goal-reaching days, AccentDim draws the unfilled track and days below
 * goal.
 */
private val Bg = Color(0xFF0E1512)
private val Panel = Color(0xFF16201B)
private val Accent = Color(0xFF34D399)
private val AccentDim = Color(0xFF1E3A31)
private val Ink = Color(0xFFEAF4EF)
private val Muted = Color(0xFF8FA69C)

/**
 * Decides between the permission screen and the home screen from a single granted flag, and starts
 * step counting whenever that flag is true.
 */
class MainActivity : ComponentActivity() {

  // Rebuilt on each access; POST_NOTIFICATIONS is added only on API 33 (TIRAMISU) and above, since
  // older versions have no such runtime permission to request.
  private val needed: Array<String>
    get() = buildList {
      add(Manifest.permission.ACTIVITY_RECOGNITION)
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        add(Manifest.permission.POST_NOTIFICATIONS)
      }
    }.toTypedArray()

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContent {
      // Seeded from a live permission check, so a user who granted it earlier goes straight to the
      // home screen without a prompt.
      var granted by remember { mutableStateOf(hasActivityPermission()) }
      val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
      ) { result ->
        granted = result[Manifest.permission.ACTIVITY_RECOGNITION] == true || hasActivityPermission()
        if (granted) StepService.start(this) // start counting once the user allows it
      }
      // Start counting as soon as we launch — not only after the home screen appears.
      LaunchedEffect(Unit) {
        // Runs once when the content first composes, and again if the activity is recreated, so
        // the service is started or the request shown each time.
        if (granted) StepService.start(this@MainActivity) else launcher.launch(needed)
      }

      MaterialTheme(colorScheme = darkColorScheme(primary = Accent, background = Bg, surface = Panel)) {
        Surface(Modifier.fillMaxSize(), color = Bg) {
          // Recomposes to the home screen as soon as the launcher callback flips granted; the
          // permission screen's button relaunches the same request.
          if (granted) HomeScreen()
          else PermissionScreen { launcher.launch(needed) }
        }
      }
    }
  }

  // Checks only activity recognition, matching the only permission the launcher callback treats as
  // required.
  private fun hasActivityPermission() =
    ContextCompat.checkSelfPermission(
      this, Manifest.permission.ACTIVITY_RECOGNITION
    ) == PackageManager.PERMISSION_GRANTED
}

@Composable
private fun PermissionScreen(onClick: () -> Unit) {
    Column(
        Modifier
            .fillMaxSize()
            .padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("\uD83D\uDC5F", fontSize = 56.sp)
        Spacer(Modifier.height(16.dp))
        Text("Strider", color = Ink, fontSize = 28.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        Text(
            text = "To count your steps, Strider needs the physical-activity permission. It works fully offline — no ads, no account, no internet.",
            color = Muted,
            fontSize = 15.sp,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(24.dp))
        Button(onClick = onClick, colors = ButtonDefaults.buttonColors(containerColor = Accent)) {
            Text("Allow step tracking", color = Color.Black)
        }
    }
}

/**
 * Reads everything from StepStore's flow and keeps only the dialog's visibility as local state.
 */
@Composable
private fun HomeScreen() {
    val context = LocalContext.current
    // Until the flow's first emission, the screen shows a default StepState().
    val state by StepStore.state(context).collectAsState(initial = StepState())
    // Tied to this composable, so setter coroutines still running are cancelled if HomeScreen
    // leaves composition.
    val scope = rememberCoroutineScope()
    var showSettings by remember { mutableStateOf(false) }
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Strider", color = Ink, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.width(8.dp))
            Text("· no ads", color = Muted, fontSize = 12.sp)
            Spacer(Modifier.weight(1f))
            IconButton(onClick = { showSettings = true }) {
                Icon(Icons.Filled.Settings, contentDescription = "Settings", tint = Ink)
            }
        }

        Spacer(Modifier.height(16.dp))
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            Ring(steps = state.todaySteps, goal = state.goal)
        }

        Spacer(Modifier.height(20.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            // Converts meters with 1000 per km or 1609.34 per mile, e.g. 8046.7 m gives "8.05 km"
            // or "5.00 mi"; String.format uses the default locale, so the decimal separator can be
            // a comma.
            val distanceText = if (state.metric) {
                String.format("%.2f km", state.distanceMeters / 1000.0)
            } else {
                String.format("%.2f mi", state.distanceMeters / 1609.34)
            }
            StatCard(Icons.Filled.Straighten, "Distance", distanceText, Modifier.weight(1f))
            StatCard(
                Icons.Filled.LocalFireDepartment,
                "Calories",
                "${state.calories.roundToInt()}",
                Modifier.weight(1f),
            )
            StatCard(
                Icons.Filled.DirectionsWalk,
                "Goal",
                "${(state.todaySteps * 100 / state.goal.coerceAtLeast(1)).coerceAtMost(999)}%",
                Modifier.weight(1f),
            )
        }

        Spacer(Modifier.height(22.dp))
        Text("Last 7 days", color = Ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(10.dp))
        WeekChart(week = state.week, goal = state.goal)

        Spacer(Modifier.height(20.dp))
        Text(
            text = "Steps are read from your phone's motion sensor. Strider has no internet permission, so nothing ever leaves your device.",
            color = Muted,
            fontSize = 12.sp,
        )
    }

    if (showSettings) {
        SettingsDialog(
            state = state,
            onDismiss = { showSettings = false },
            onGoalChange = { scope.launch { setGoal(context, it) } },
            onStrideChange = { scope.launch { setStride(context, it) } },
            onWeightChange = { scope.launch { setWeight(context, it) } },
            onMetricChange = { scope.launch { setMetric(context, it) } },
        )
    }
}

/**
 * Draws today's progress as a circular arc with the raw step count and goal in its centre.
 */
@Composable
private fun Ring(steps: Long, goal: Int) {
    // Clamped to 0..1, so going past the goal shows a full ring; 6000 of 8000 gives 0.75, a 270°
    // sweep starting at -90°, the top of the circle.
    val progress = (steps.toFloat() / goal.coerceAtLeast(1)).coerceIn(0f, 1f)
    Box(Modifier.size(240.dp), contentAlignment = Alignment.Center) {
        Canvas(Modifier.fillMaxSize()) {
            // Given in raw pixels, not dp, so the ring's thickness on screen varies with screen
            // density.
            val stroke = 26f
            // Inset by half the stroke plus a small margin so the arc isn't clipped.
            val inset = stroke / 2 + 4
            val tl = Offset(inset, inset)
            val arcSize = Size(size.width - 2 * inset, size.height - 2 * inset)
            // Full-circle background track; the progress arc below is drawn over it with the same
            // geometry.
            drawArc(
                color = AccentDim,
                startAngle = -90f,
                sweepAngle = 360f,
                useCenter = false,
                topLeft = tl,
                size = arcSize,
                style = Stroke(width = stroke, cap = StrokeCap.Round),
            )
            drawArc(
                color = Accent,
                startAngle = -90f,
                sweepAngle = 360f * progress,
                useCenter = false,
                topLeft = tl,
                size = arcSize,
                style = Stroke(width = stroke, cap = StrokeCap.Round),
            )
        }
        // Placed after the Canvas inside the Box, so the text sits on top of the ring, centred.
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text("$steps", color = Ink, fontSize = 48.sp, fontWeight = FontWeight.Bold)
            Text("of $goal steps", color = Muted, fontSize = 14.sp)
        }
    }
}

/**
 * The caller's modifier comes first, so weights from the parent Row split the width before the
 * card clips, fills and pads itself.
 */
@Composable
private fun StatCard(icon: ImageVector, label: String, value: String, modifier: Modifier = Modifier) {
    Column(
        modifier
            .clip(RoundedCornerShape(16.dp))
            .background(Panel)
            .padding(14.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Icon(icon, contentDescription = label, tint = Accent, modifier = Modifier.size(20.dp))
        Spacer(Modifier.height(8.dp))
        Text(value, color = Ink, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Text(label, color = Muted, fontSize = 12.sp)
    }
}

/**
 * Draws one bar per entry in week, left to right in list order; an empty list leaves an empty
 * panel.
 */
@Composable
private fun WeekChart(week: List<DaySteps>, goal: Int) {
    // Bars are scaled against the largest of the best day, the goal and 1, so with goal 8000 and a
    // best day of 12000 a 6000-step day fills half the height, and a week below goal is scaled to
    // the goal.
    val maxSteps = (week.maxOfOrNull { it.steps } ?: 0L).coerceAtLeast(goal.toLong()).coerceAtLeast(1L)
    Row(
        Modifier
            .fillMaxWidth()
            .height(140.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(Panel)
            .padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Bottom,
    ) {
        for (d in week) {
            // The 0.02 floor keeps a thin bar visible on zero-step days.
            val fraction = (d.steps.toFloat() / maxSteps).coerceIn(0.02f, 1f)
            val reachedGoal = d.steps >= goal
            // Equal weights give every day the same width, and the Row's bottom alignment makes
            // bars grow upward.
            Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                Box(
                    Modifier
                        .fillMaxWidth()
                        .fillMaxHeight(fraction)
                        .clip(RoundedCornerShape(6.dp))
                        .background(if (reachedGoal) Accent else AccentDim),
                )
                Spacer(Modifier.height(6.dp))
                // Narrow weekday names in the default locale can repeat; in English Tuesday and
                // Thursday both show "T".
                val label = d.date.dayOfWeek.getDisplayName(TextStyle.NARROW, Locale.getDefault())
                Text(label, color = Muted, fontSize = 11.sp)
            }
        }
    }
}

/**
 * Keeps no state of its own: every control sends a value computed from the state it was given,
 * with no bounds applied here.
 */
@Composable
private fun SettingsDialog(
    state: StepState,
    onDismiss: () -> Unit,
    onGoalChange: (Int) -> Unit,
    onStrideChange: (Int) -> Unit,
    onWeightChange: (Int) -> Unit,
    onMetricChange: (Boolean) -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Done") } },
        title = { Text("Settings") },
        text = {
            Column(horizontalAlignment = Alignment.Start) {
                // Goal moves in steps of 500, stride and weight in steps of 1. Two taps before the
                // store emits both compute from the same state, e.g. goal 8000 sends 8500 twice.
                Stepper("Daily goal", "${state.goal} steps", { onGoalChange(state.goal - 500) }, { onGoalChange(state.goal + 500) })
                Stepper("Stride length", "${state.strideCm} cm", { onStrideChange(state.strideCm - 1) }, { onStrideChange(state.strideCm + 1) })
                Stepper("Weight", "${state.weightKg} kg", { onWeightChange(state.weightKg - 1) }, { onWeightChange(state.weightKg + 1) })
                Row(Modifier.padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("Units", Modifier.weight(1f), color = Ink)
                    Text(if (state.metric) "Metric" else "Imperial", color = Muted)
                    Spacer(Modifier.width(8.dp))
                    // Passes the new checked value straight to onMetricChange; the label beside it
                    // follows state.metric, not the switch's own position.
                    Switch(checked = state.metric, onCheckedChange = onMetricChange, colors = SwitchDefaults.colors(checkedTrackColor = Accent))
                }
            }
        },
        containerColor = Panel,
    )
}

/**
 * Label and current value take the remaining width, pushing the decrease and increase buttons to
 * the right edge.
 */
@Composable
private fun Stepper(label: String, value: String, onDecrease: () -> Unit, onIncrease: () -> Unit) {
    Row(Modifier.padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
            Text(label, color = Ink)
            Text(value, color = Muted, fontSize = 12.sp)
        }
        OutlinedButton(onClick = onDecrease) { Text("−") }
        Spacer(Modifier.width(8.dp))
        OutlinedButton(onClick = onIncrease) { Text("+") }
    }
}
