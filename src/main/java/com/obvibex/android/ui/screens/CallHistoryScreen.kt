/*
 * Shows a contact's call history screen. It subscribes to the view model's history list and
 * loading flag, asks the view model to load entries for the contact's peer id, and uses those two
 * values to show a spinner, an empty message or a scrolling list. CallHistoryRow draws each entry:
 * it maps the direction and outcome codes to labels and colours, and formats the start time and
 * duration with the two private helpers. The back button calls dismissCallHistory on the view
 * model before calling onBack.
 */
package com.obvibex.android.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.obvibex.android.network.CallHistoryItemDto
import com.obvibex.android.ui.AppViewModel
import com.obvibex.android.ui.ContactUi

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

@Composable
fun CallHistoryScreen(
    contact: ContactUi,
    vm: AppViewModel,
    onBack: () -> Unit,
) {
    // These are delegated state reads, so each new value from the view model recomposes the
    // screen, and collection pauses while the lifecycle is below STARTED.
    val items by vm.callHistoryItems.collectAsStateWithLifecycle()
    val loading by vm.callHistoryLoading.collectAsStateWithLifecycle()

    // Keying on the peer id runs the load on first composition and again only when the peer id
    // changes, not on every recomposition.
    LaunchedEffect(contact.peerUserId) {
        vm.loadCallHistoryForPeer(contact.peerUserId)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("История: ${contact.title}") },
                navigationIcon = {
                    TextButton(
                        onClick = {
                            vm.dismissCallHistory()
                            onBack()
                        },
                    ) { Text("Назад") }
                },
            )
        },
    ) { padding ->
        when {
            // The loading check comes first, so the spinner hides any items already in the list
            // until the flag goes false.
            loading -> {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(padding),
                    contentAlignment = Alignment.Center,
                ) { CircularProgressIndicator() }
            }
            // This branch is reached only when loading is false, so the empty message means a
            // finished load returned nothing.
            items.isEmpty() -> {
                Text(
                    "Нет записей",
                    modifier = Modifier.padding(padding).padding(24.dp),
                    style = MaterialTheme.typography.bodyLarge,
                )
            }
            else -> {
                LazyColumn(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(padding),
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Keying by id keeps each row's composition tied to its record when the list
                    // changes; two items with the same id in one list make LazyColumn throw.
                    items(items, key = { it.id }) { row ->
                        CallHistoryRow(row)
                    }
                }
            }
        }
    }
}

@Composable
internal fun CallHistoryRow(dto: CallHistoryItemDto) {
    // Direction codes other than the two known ones are shown as their raw text, not dropped.
    val dirLabel = when (dto.direction) {
        "incoming" -> "Входящий"
        "outgoing" -> "Исходящий"
        else -> dto.direction
    }
    val outcomeLabel = when (dto.outcome) {
        "missed" -> "Пропущен"
        "rejected" -> "Отклонён"
        "accepted" -> "Принят"
        else -> dto.outcome
    }
    // The outcome sets both this title colour and the card background below; "accepted" and
    // unknown codes get the default colours in both places.
    val outcomeColor = when (dto.outcome) {
        "missed" -> MaterialTheme.colorScheme.error
        "rejected" -> MaterialTheme.colorScheme.onTertiaryContainer
        else -> MaterialTheme.colorScheme.onSurface
    }
    val start = formatStartedAt(dto.startedAt)
    // A null duration skips the formatting here and also removes the duration line at the check
    // below.
    val durationPart = dto.durationSeconds?.let { sec -> formatDurationSeconds(sec) }

    Card(
        Modifier.fillMaxWidth(),
        colors = when (dto.outcome) {
            "missed" -> CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.errorContainer.copy(alpha = 0.45f),
            )
            "rejected" -> CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.tertiaryContainer.copy(alpha = 0.5f),
            )
            else -> CardDefaults.cardColors()
        },
    ) {
        Column(Modifier.padding(16.dp)) {
            Text(
                "$dirLabel · $outcomeLabel",
                style = MaterialTheme.typography.titleSmall,
                color = outcomeColor,
            )
            Text(
                start,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.padding(top = 4.dp),
            )
            if (durationPart != null) {
                Text(
                    "Длительность: $durationPart",
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(top = 2.dp),
                )
            }
        }
    }
}

// Falls back to the raw string when it is not a valid ISO instant.
private fun formatStartedAt(iso: String): String = runCatching {
    // Instant.parse accepts only an ISO-8601 UTC instant ending in Z; any other offset or format
    // throws, and runCatching catches it. The month name follows the device locale, and the time
    // is shifted into the system time zone.
    val instant = Instant.parse(iso)
    DateTimeFormatter.ofPattern("d MMM yyyy, HH:mm", Locale.getDefault())
        .format(instant.atZone(ZoneId.systemDefault()))
}.getOrElse { iso }

private fun formatDurationSeconds(sec: Int): String {
    // Negative input is clamped to zero, so -3 gives "0:00". Minutes are never split into hours:
    // 125 gives m=2, r=5, "2:05", and 3725 gives "62:05".
    val s = sec.coerceAtLeast(0)
    val m = s / 60
    val r = s % 60
    return "%d:%02d".format(m, r)
}
