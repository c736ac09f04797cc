package com.dalvodex.kimchi

import org.junit.Assert.assertEquals
import org.junit.Test

/** The model a connected key moves to when the user has not picked one. */
class AiProvidersTest {
    @Test fun latestReadsHyphenVersionsAndKeepsToTheProvidersFamily() {
        assertEquals("claude-sonnet-4-5", AiProviders.latest("claude", listOf("claude-opus-4-1", "claude-sonnet-4-5", "claude-3-7-sonnet-20250219")))
        assertEquals("gemini-2.5-pro", AiProviders.latest("gemini", listOf("gemma-3-27b-it", "gemini-2.5-pro", "gemini-2.0-flash")))
    }
}
