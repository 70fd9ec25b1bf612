/*
 * Renders a small icon button that opens a navigation drawer by launching the drawer's open call
 * in the caller's coroutine scope.
 */
package com.norletro.ai.screen.pages

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material3.DrawerState
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun MenuButton(
    scope: CoroutineScope,
    drawerState: DrawerState
) {
    // The click lambda is remembered keyed on scope and drawerState, so recomposition reuses it
    // until either changes.
    IconButton(
        onClick = remember(scope, drawerState) {
            {
                // open() is a suspend call, so it runs in a launched coroutine rather than
                // directly in the click handler.
                scope.launch { drawerState.open() }
            }
        },
        modifier = Modifier.size(36.dp)
    ) {
        Icon(
            imageVector = Icons.Outlined.Person,
            contentDescription = "Menu",
            modifier = Modifier.size(18.dp)
        )
    }
}
