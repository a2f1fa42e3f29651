package de.quavarix.jmqol.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import de.quavarix.jmqol.map.TokenBucket;

/** The token budget that tile, height and search requests draw on. */
class RequestBudgetTest {
    private static final long SECOND = 1_000_000_000L;

    @Test
    void aFullSecondOfRequestsThenOnlyWhatTheRateRefillsAndNothingForABackwardClock() {
        TokenBucket budget = new TokenBucket(4, 10 * SECOND);
        for (int i = 0; i < 4; i++) {
            assertTrue(budget.take(10 * SECOND));
        }
        assertFalse(budget.take(10 * SECOND));
        // A quarter second at 4 per second refills one request.
        assertTrue(budget.take(10 * SECOND + SECOND / 4));
        assertFalse(budget.take(10 * SECOND + SECOND / 4));
        // A clock that goes back gives nothing, and time is counted again from the latest reading.
        assertFalse(budget.take(9 * SECOND));
        assertFalse(budget.take(10 * SECOND + SECOND / 2 - 1));
        assertTrue(budget.take(10 * SECOND + SECOND / 2 + 1000));
        // A long pause refills no more than a full second's worth.
        for (int i = 0; i < 4; i++) {
            assertTrue(budget.take(100 * SECOND));
        }
        assertFalse(budget.take(100 * SECOND));
    }
}
