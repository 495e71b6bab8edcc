package com.obvibex.android

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun startWithoutSessionShowsLogin() {
        compose.waitUntil(10_000) { compose.onAllNodes(androidx.compose.ui.test.hasText("SCAM")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Войти через Google").assertIsEnabled()
    }
}
