/*
 * The walkie-talkie tab: join or leave a channel, see its members and who is talking, and hold
 * the button to talk. Incoming audio stays with FreqPlayer.
 */
package com.ralberen.chat.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.SettingsInputAntenna
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralberen.chat.state.AppState
import com.ralberen.chat.ui.theme.Danger as danger
import com.ralberen.chat.ui.theme.Primary as primary
import com.ralberen.chat.ui.theme.Success as success
import com.ralberen.chat.ui.theme.TextSecondary as textSecondary

@Composable
fun WalkieScreen() {
    // Seeded once from the stored channel number, or "" when none is stored, so the last channel
    // is filled in when the tab opens again.
    var freq by remember { mutableStateOf(AppState.prefs.freq ?: "") }
    // An empty currentFreq means not joined; it decides both which button shows and whether the
    // rest of the column is built.
    val current = AppState.currentFreq.value
    Column(Modifier.fillMaxSize().padding(horizontal = 20.dp, vertical = 14.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text("对讲", fontSize = 26.sp, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onBackground, modifier = Modifier.fillMaxWidth())
        Spacer(Modifier.height(12.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(freq, { freq = it }, Modifier.weight(1f), label = { Text("频道号") }, singleLine = true, shape = RoundedCornerShape(12.dp))
            Spacer(Modifier.width(10.dp))
            // Join ignores blank input and sends the trimmed text; the button changes only when
            // AppState.currentFreq changes, not on the tap itself.
            if (current.isEmpty()) Button(onClick = { if (freq.isNotBlank()) AppState.joinFreq(freq.trim()) }) { Text("加入") }
            else OutlinedButton(onClick = { AppState.leaveFreq() }) { Text("离开") }
        }
        // return@Column stops building the column here, so while not joined neither the member
        // list nor the talk button exists.
        if (current.isEmpty()) {
            EmptyState(Icons.Outlined.SettingsInputAntenna, "还没有加入频道", "输入频道号，和同频的人按住说话")
            return@Column
        }
        Spacer(Modifier.height(12.dp))
        Text("频道 $current · ${AppState.freqMembers.size} 人", fontSize = 13.sp, color = textSecondary, modifier = Modifier.fillMaxWidth())
        LazyColumn(Modifier.weight(1f).fillMaxWidth()) {
            // Rows are keyed by uid, so each row keeps its identity as members join and leave;
            // LazyColumn requires the keys to be unique.
            items(AppState.freqMembers, key = { it.uid }) { m ->
                Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Avatar(m.nickname.take(1), 40)
                    Spacer(Modifier.width(12.dp))
                    Text(m.nickname, fontSize = 15.sp, modifier = Modifier.weight(1f))
                    // talkingUid holds a single uid, so at most one row shows the talking label.
                    if (AppState.talkingUid.value == m.uid) Text("正在说话", fontSize = 12.sp, color = success)
                }
            }
        }
        // Read on each recomposition, it sets both the button colour and its label.
        val talking = AppState.isMyTalking.value
        Box(
            Modifier.padding(16.dp).size(120.dp).clip(CircleShape).background(if (talking) danger else primary)
                .pointerInput(Unit) {
                    // The press starts talking, and tryAwaitRelease suspends until the finger
                    // lifts or the gesture is cancelled; both outcomes then stop talking. With no
                    // socket, the ?. skips the send but isMyTalking still changes.
                    detectTapGestures(onPress = {
                        AppState.ws?.ptt(true); AppState.isMyTalking.value = true
                        tryAwaitRelease()
                        AppState.ws?.ptt(false); AppState.isMyTalking.value = false
                    })
                },
            contentAlignment = Alignment.Center
        ) {
            Text(if (talking) "松开结束" else "按住说话", color = Color.White, fontWeight = FontWeight.SemiBold)
        }
    }
}
