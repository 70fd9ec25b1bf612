/*
 * Hosts the Gomoku game against the AI in its own activity and draws the whole screen from a
 * GomokuViewModel's state. attachBaseContext rebuilds the base context in the stored language
 * before any resources are read. onCreate collects the view model's state with lifecycle awareness
 * and themes the screen with the stored theme mode and colour style. GomokuScreen sends every
 * button press, board tap and text change straight to view-model methods and disables actions
 * while the state is busy. GomokuBoard maps taps to grid cells and draws lines and stones from the
 * snapshot.
 */
package com.norletro.ai.play

import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.norletro.ai.R
import com.norletro.ai.screen.style.AiChatTheme
import java.util.Locale

/** The Gomoku game against the AI, opened from the Other page. */
class AiGameActivity : ComponentActivity() {
    // Follows the language stored by MainActivity (same preference, same mapping).
    override fun attachBaseContext(newBase: Context) {
        // Runs before onCreate; with nothing stored, the zh default applies.
        val code = newBase.getSharedPreferences("app_state", MODE_PRIVATE).getString("language_code", "zh")
        val configuration = Configuration(newBase.resources.configuration)
        // Any code other than en or ru, including the zh default, maps to Simplified Chinese.
        configuration.setLocale(
            when (code) {
                "en" -> Locale.ENGLISH
                "ru" -> Locale.forLanguageTag("ru")
                else -> Locale.SIMPLIFIED_CHINESE
            }
        )
        // The activity's resources then come from this configured context, so stringResource below
        // resolves in the chosen language.
        super.attachBaseContext(newBase.createConfigurationContext(configuration))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // viewModel() scopes the GomokuViewModel to this activity, so it survives
            // configuration changes and is not recreated on recomposition.
            val viewModel = viewModel<GomokuViewModel>()
            // Collection pauses while the activity is below STARTED and resumes with the latest
            // state.
            val state by viewModel.uiState.collectAsStateWithLifecycle()
            AiChatTheme(themeMode = state.themeMode, colorStyle = state.colorStyle) {
                Surface(modifier = Modifier.fillMaxSize()) {
                    GomokuScreen(state, viewModel)
                }
            }
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun GomokuScreen(state: GomokuUiState, viewModel: GomokuViewModel) {
    val snapshot = state.snapshot
    val colors = MaterialTheme.colorScheme
    Column(
        modifier = Modifier.fillMaxSize().safeDrawingPadding().padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(stringResource(R.string.ai_game_title), style = MaterialTheme.typography.titleLarge)
        Text(state.status, color = colors.onSurfaceVariant)
        // The snapshot's error is shown in the error colour and also brings up the retry button
        // below.
        if (snapshot.error.isNotBlank()) Text(snapshot.error, color = colors.error)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Colour buttons appear only in the choosing phase and only when the player is the
            // chooser; otherwise no colour buttons are drawn.
            if (snapshot.phase == GomokuPhase.ChoosingColor && snapshot.chooser == GomokuActor.Player) {
                Button(onClick = { viewModel.choosePlayerColor(GomokuStone.Black) }, enabled = !state.busy) { Text(stringResource(R.string.gomoku_black)) }
                Button(onClick = { viewModel.choosePlayerColor(GomokuStone.White) }, enabled = !state.busy) { Text(stringResource(R.string.gomoku_white)) }
            }
            if (snapshot.error.isNotBlank()) {
                // Retry is offered only while an error is present.
                Button(onClick = viewModel::retryPendingAction, enabled = !state.busy) { Text(stringResource(R.string.gomoku_retry)) }
            }
            // Every action here is disabled while busy, so these buttons cannot start another
            // action while one is running.
            OutlinedButton(onClick = viewModel::beginNewGame, enabled = !state.busy) { Text(stringResource(R.string.gomoku_new_game)) }
            OutlinedButton(onClick = viewModel::showClearConfirmation, enabled = !state.busy) { Text(stringResource(R.string.gomoku_clear_history)) }
        }
        // Board taps are not gated by busy here; placePlayer receives every in-range tap.
        GomokuBoard(snapshot, onTap = viewModel::placePlayer)
        LazyColumn(modifier = Modifier.weight(1f).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // Message ids serve as list keys, so they must be unique within the chat, or
            // LazyColumn fails.
            items(snapshot.chat, key = { it.id }) { message ->
                when (message.actor) {
                    GomokuActor.System -> Text(message.text, color = colors.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                    GomokuActor.Player -> Text(stringResource(R.string.game_player) + ": " + message.text, color = colors.primary)
                    GomokuActor.Ai -> Text(stringResource(R.string.game_ai) + ": " + message.text)
                }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(
                value = state.input,
                onValueChange = viewModel::onInputChange,
                modifier = Modifier.weight(1f),
                placeholder = { Text(stringResource(R.string.input_message)) },
                maxLines = 3
            )
            // Send needs both a non-blank input and an idle state.
            Button(onClick = viewModel::sendMessage, enabled = !state.busy && state.input.isNotBlank()) { Text(stringResource(R.string.send)) }
        }
    }
    // The dialog is driven by a state flag, so it survives recomposition; back or an outside tap
    // dismisses it just like Cancel.
    if (state.showClearConfirmation) {
        AlertDialog(
            onDismissRequest = viewModel::dismissClearConfirmation,
            title = { Text(stringResource(R.string.gomoku_clear_history)) },
            text = { Text(stringResource(R.string.gomoku_clear_history_message, state.historyCount)) },
            confirmButton = { TextButton(onClick = viewModel::clearHistoryAndRestart) { Text(stringResource(R.string.gomoku_clear_history)) } },
            dismissButton = { TextButton(onClick = viewModel::dismissClearConfirmation) { Text(stringResource(R.string.cancel)) } }
        )
    }
}

// The board: size×size intersections; a tap goes to the nearest one.
@Composable
private fun GomokuBoard(snapshot: GomokuSnapshot, onTap: (Int, Int) -> Unit) {
    val lineColor = MaterialTheme.colorScheme.onSurface
    val size = snapshot.size
    Canvas(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(1f)
            .pointerInput(size) {
                detectTapGestures { offset ->
                    val cell = this.size.width / size.toFloat()
                    // Integer division picks the cell holding the tap, whose centre is the
                    // intersection: width 900 px and size 15 give cell 60, so a tap at (95, 170)
                    // becomes row 2, column 1.
                    val row = (offset.y / cell).toInt()
                    val column = (offset.x / cell).toInt()
                    // Taps that map outside the grid are dropped, e.g. x = 900 would give column
                    // 15.
                    if (row in 0 until size && column in 0 until size) onTap(row, column)
                }
            }
    ) {
        // Lines start half a cell from each edge, so line i lies at half + i * cell, the centre of
        // cell i, which matches the tap mapping.
        val cell = this.size.width / size
        val half = cell / 2
        for (i in 0 until size) {
            val p = half + i * cell
            drawLine(lineColor, Offset(half, p), Offset(this.size.width - half, p))
            // Vertical lines end half a cell above the bottom; aspectRatio(1f) keeps the height
            // equal to the width.
            drawLine(lineColor, Offset(p, half), Offset(p, this.size.height - half))
        }
        for (row in 0 until size) for (column in 0 until size) {
            val stone = snapshot.stoneAt(row, column)
            if (stone == GomokuStone.Empty) continue
            val center = Offset(half + column * cell, half + row * cell)
            // A radius of 0.42 cell leaves a small gap between neighbouring stones.
            drawCircle(if (stone == GomokuStone.Black) Color.Black else Color.White, cell * 0.42f, center)
            // White stones also get a one-pixel outline in the line colour, so they stay visible
            // on a light background.
            if (stone == GomokuStone.White) drawCircle(lineColor, cell * 0.42f, center, style = Stroke(1f))
        }
    }
}
