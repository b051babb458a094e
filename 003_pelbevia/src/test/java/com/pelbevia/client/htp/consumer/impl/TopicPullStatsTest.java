/*
 * Checks TopicPullStats scoring: a topic with ten failed pulls keeps the same score through ten
 * more updates without pulls, and a topic with ten found pulls scores 0.4·e⁻¹ after two updates.
 */
package com.pelbevia.client.htp.consumer.impl;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The score that orders the optimized HTP pull's topics, when a topic had no pulls for a while.
 */
class TopicPullStatsTest {

    @Test
    void aTopicWithNoPullsLatelyIsScoredOnItsCountsScaledLikeTheOthers() {
        TopicPullStats failed = new TopicPullStats("failed");
        for (int i = 0; i < 10; i++) {
            failed.recordPull(false, 0);
        }
        failed.updateScore();
        double withPullsInTheWindow = failed.getScore();
        for (int i = 0; i < 10; i++) {
            failed.updateScore();
        }
        // Scores are doubles, so the values are compared within 1e-9.
        assertEquals(withPullsInTheWindow, failed.getScore(), 1e-9);

        TopicPullStats found = new TopicPullStats("found");
        for (int i = 0; i < 10; i++) {
            found.recordPull(true, 1);
        }
        found.updateScore();
        // The second update comes with no new pulls recorded in between.
        found.updateScore();
        assertEquals(0.4 * Math.exp(-1), found.getScore(), 1e-9);
    }
}
