package com.bralazo.randomizer.models

/**
 * Data class for a random event
 */
data class RandomEvent(
        val id: Int,
        val body: String,
        val sub: String
) {
    companion object {
        /**
         * Fixed sample instance with id 1 and placeholder strings.
         */
        val example = RandomEvent(1, "body", "sub")
    }
}
