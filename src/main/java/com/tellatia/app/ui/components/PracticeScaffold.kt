/*
 * Gives practice pages a shared frame: a transparent scaffold whose transparent top bar holds the
 * title and a close icon that calls onClose.
 */
package com.tellatia.app.ui.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * A full-screen practice page: a top bar with the title and a close button. Both containers are
 * transparent, so the app background shows through.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PracticeScaffold(title: String, onClose: () -> Unit, content: @Composable (PaddingValues) -> Unit) {
    // The body receives the scaffold's inner padding and has to apply it itself, as callers do
    // with padding(pad). Otherwise the content would sit under the top bar.
    Scaffold(
        containerColor = Color.Transparent,
        topBar = {
            TopAppBar(
                title = { Text(title) },
                navigationIcon = {
                    IconButton(onClick = onClose) { Icon(Icons.Filled.Close, contentDescription = "Close") }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent),
            )
        },
        content = content,
    )
}
