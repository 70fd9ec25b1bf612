/*
 * Fills its enclosing box with SessionSidebar and wraps the create, select and stats callbacks so
 * each runs the caller's action first and then closes the drawer. Delete, delete-all and rename
 * callbacks pass through unchanged, so those actions leave the drawer open.
 */
package com.norletro.ai.screen.pages

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.norletro.ai.screen.SidebarUiState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun BoxScope.SidebarContent(
    sidebarState: SidebarUiState,
    onCreateSession: () -> Unit,
    scope: CoroutineScope,
    drawerState: DrawerState,
    onSelectSession: (String) -> Unit,
    onDeleteSession: (String) -> Unit,
    onDeleteAllSessions: () -> Unit,
    onOpenStats: () -> Unit,
    onRenameSession: (String) -> Unit
) {
    // Each wrapper is remembered keyed on its callback, scope and drawerState, so a new lambda is
    // built only when one of those changes.
    SessionSidebar(
        modifier = Modifier.fillMaxSize(),
        state = sidebarState,
        onCreateSession = remember(onCreateSession, scope, drawerState) {
            {
                onCreateSession()
                // close() is launched, not awaited, so the action has already run by the time the
                // drawer starts closing.
                scope.launch { drawerState.close() }
            }
        },
        onSelectSession = remember(onSelectSession, scope, drawerState) {
            {
                onSelectSession(it)
                // The session id is handed to onSelectSession before the drawer is closed.
                scope.launch { drawerState.close() }
            }
        },
        onDeleteSession = onDeleteSession,
        onDeleteAllSessions = onDeleteAllSessions,
        onOpenStats = remember(onOpenStats, scope, drawerState) {
            {
                onOpenStats()
                scope.launch { drawerState.close() }
            }
        },
        onRenameSession = onRenameSession
    )
}
