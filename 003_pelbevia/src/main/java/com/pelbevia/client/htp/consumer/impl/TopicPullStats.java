/*
 * Keeps per-topic pull counters and turns them into a score that ranks topics against each other.
 * recordPull feeds three layers of counters: lifetime totals, a current period that updateScore
 * drains to zero, and a window of the last ten drained periods with running sums. updateScore is
 * called periodically. It gives a fixed low score to cold or failing topics. Otherwise it blends
 * success rate, messages per success, time since the last success and the success streak, damps
 * the result by the failure streak and smooths it against the previous score. compareTo sorts
 * higher scores first.
 */
package com.pelbevia.client.htp.consumer.impl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicLong;

public class TopicPullStats implements Comparable<TopicPullStats> {
    private static final Logger log = LoggerFactory.getLogger(TopicPullStats.class);
    private final String topicName;
    // 总拉取统计
    private final AtomicLong totalPulls = new AtomicLong(0);
    /**
     * Lifetime success and message counts are only written to the debug log; the lifetime total
     * above also drives the cold-start check and the smoothing factor.
     */
    private final AtomicLong successPulls = new AtomicLong(0);
    private final AtomicLong messagePulls = new AtomicLong(0);

    // 周期性统计（每次更新分数后重置）
    private final AtomicLong periodTotalPulls = new AtomicLong(0);
    /**
     * Drained in updateScore by getAndSet(0), so each period covers the pulls recorded since the
     * previous score update.
     */
    private final AtomicLong periodSuccessPulls = new AtomicLong(0);
    private final AtomicLong periodMessagePulls = new AtomicLong(0);

    // 滑动窗口管理（最近N次统计）
    private static final int WINDOW_SIZE = 10;
    /**
     * Holds at most WINDOW_SIZE (10) periods: each updateScore call appends one and evicts the
     * oldest once there are eleven.
     */
    private final Queue<PeriodStats> statsWindow = new LinkedList<>();
    /**
     * Running sums over statsWindow, kept in step by adding each new period and subtracting each
     * evicted one; plain fields written only in updateScore.
     */
    private long windowTotalPulls = 0;
    private long windowSuccessPulls = 0;
    private long windowMessagePulls = 0;

    // 历史记录
    private final AtomicLong consecutiveSuccess = new AtomicLong(0);
    /**
     * Failure streak, reset by any success, including one that returned zero messages, so it
     * counts failed pulls rather than empty ones.
     */
    private final AtomicLong consecutiveEmpty = new AtomicLong(0);
    /**
     * 0 means no success has been recorded yet, and updateScore then leaves the recency factor at
     * 0.
     */
    private volatile long lastSuccessTime = 0;
    private volatile double score = 0.0;

    // 周期统计结构
    private static class PeriodStats {
        /**
         * Kept per period so that the same numbers can be subtracted from the window sums when
         * this entry is evicted.
         */
        final long totalPulls;
        final long successPulls;
        final long messagePulls;

        PeriodStats(long totalPulls, long successPulls, long messagePulls) {
            this.totalPulls = totalPulls;
            this.successPulls = successPulls;
            this.messagePulls = messagePulls;
        }
    }

    public TopicPullStats(String topicName) {
        this.topicName = topicName;
    }

    /**
     * messageCount is added only on success; a failed pull adds one to the totals and moves the
     * streaks, which updateScore reads directly rather than through the window.
     */
    public void recordPull(boolean success, int messageCount) {
        // 更新周期统计
        periodTotalPulls.incrementAndGet();
        totalPulls.incrementAndGet();

        if (success) {
            periodSuccessPulls.incrementAndGet();
            periodMessagePulls.addAndGet(messageCount);

            // 更新历史统计
            successPulls.incrementAndGet();
            messagePulls.addAndGet(messageCount);

            lastSuccessTime = System.currentTimeMillis();
            consecutiveSuccess.incrementAndGet();
            consecutiveEmpty.set(0);
        } else {
            consecutiveSuccess.set(0);
            consecutiveEmpty.incrementAndGet();
        }
    }

    /**
     * 更新分数（考虑滑动时间窗口）
     */
    public void updateScore() {
        // 获取当前周期统计
        final long currentTotal = periodTotalPulls.getAndSet(0);
        // Each period counter is read and zeroed in one step, so pulls recorded after this point
        // count toward the next period.
        final long currentSuccess = periodSuccessPulls.getAndSet(0);
        final long currentMessages = periodMessagePulls.getAndSet(0);

        // 更新滑动窗口
        PeriodStats currentStats = new PeriodStats(currentTotal, currentSuccess, currentMessages);
        statsWindow.offer(currentStats);

        // 累加滑动窗口统计
        windowTotalPulls += currentTotal;
        windowSuccessPulls += currentSuccess;
        windowMessagePulls += currentMessages;

        // 移除过期的窗口数据
        if (statsWindow.size() > WINDOW_SIZE) {
            PeriodStats oldest = statsWindow.poll();
            windowTotalPulls -= oldest.totalPulls;
            windowSuccessPulls -= oldest.successPulls;
            windowMessagePulls -= oldest.messagePulls;
        }

        // 初始状态处理
        if (totalPulls.get() == 0) {
            // Only reached while no pull has ever been recorded; the first real score is later
            // smoothed against this 0.6.
            score = 0.6; // 初始默认分数
            return;
        }

        // 无成功拉取的情况
        if (windowSuccessPulls == 0) {
            // No success in the last ten periods: decays with the window's pull count, or the
            // lifetime total if the window saw none, capped at 0.3. Example: 5 pulls give
            // 0.8·e^-0.5 ≈ 0.49, capped to 0.3; 20 give ≈ 0.11.
            score = Math.min(0.3, 0.8 * Math.exp(-(windowTotalPulls == 0 ? totalPulls.get() : windowTotalPulls) / 10.0));
            return;
        }

        // 无消息拉回的情况
        if (currentSuccess == 0) {
            // The window has successes but this period has none: a smaller decay over this
            // period's pulls, or the window total if there were none. Example: 3 pulls give
            // 0.4·e^-0.3 ≈ 0.30; 10 give ≈ 0.15.
            score = Math.min(0.3, 0.4 * Math.exp(-(currentTotal == 0 ? windowTotalPulls : currentTotal) / 10.0));
            return;
        }

        // 计算窗口期的综合指标
        double successRate = (double) windowSuccessPulls / windowTotalPulls;
        // Integer division, so 95 messages over 4 successes gives 23; a logistic curve centred at
        // 30 then maps it to (0,1): 30 gives 0.5, 50 about 0.88, 10 about 0.12.
        long avgMessageCount = windowSuccessPulls > 0 ? windowMessagePulls / windowSuccessPulls : 0;

        // 消息量因子
        double messageScore = 1 / (1 + Math.exp(-(avgMessageCount - 30) / 10.0));

        // 时间新鲜度因子
        double recencyScore = 0;
        if (lastSuccessTime > 0) {
            long now = System.currentTimeMillis();
            long timeDiff = now - lastSuccessTime;
            // Falls by a factor of e per ten minutes since the last success: 10 minutes gives
            // about 0.37.
            recencyScore = Math.exp(-timeDiff / (10 * 60 * 1000.0)); // 10分钟衰减
        }

        // 连续成功因子
        long consecutive = consecutiveSuccess.get();
        // Reaches 1.0 after five straight successes; 2 give 0.4.
        double consecutiveScore = Math.min(consecutive / 5.0, 1.0);

        // 连续空拉取惩罚
        double emptyPullPenalty = 1.0;
        long emptyPullCount = consecutiveEmpty.get();
        if (emptyPullCount > 0) {
            // Nonzero here only if pulls failed after this period's success. Never below 0.6: 5
            // failures give 1/1.5 ≈ 0.67, and from 7 on the floor applies.
            emptyPullPenalty = Math.max(0.6, 1.0 / (1 + emptyPullCount / 10.0));
        }

        // 综合计算分数
        double baseScore = successRate * 0.4 +
                messageScore * 0.2 +
                recencyScore * 0.3 +
                consecutiveScore * 0.1;

        // 应用空拉取惩罚
        double newScore = baseScore * emptyPullPenalty;

        // 平滑更新（考虑历史分数）
        if (getScore() == 0) {
            // The weights sum to 1.0, so scores stay within 0 to 1; a previous score of exactly 0
            // means none was set, so the new one is taken as is.
            score = newScore;
        } else {
            // 根据最近活动量动态调整平滑因子
            double smoothFactor = Math.min(0.7, (double)windowTotalPulls / totalPulls.get());
            score = getScore() * (1 - smoothFactor) + newScore * smoothFactor;
        }
if(log.isDebugEnabled()){
    log.debug("topic:{}==score: {},windowTotal: {},windowSuccess: {},windowMessages: {},total: {},success: {},messages: {},consecutive: {}, emptyPullCount: {},successRate: {},messageScore: {},recencyScore: {},consecutiveScore: {},emptyPullPenalty: {}",this.topicName,score,windowTotalPulls,windowSuccessPulls,windowMessagePulls,totalPulls.get(),successPulls.get(),messagePulls.get(),consecutive,emptyPullCount,successRate,messageScore,recencyScore,consecutiveScore,emptyPullPenalty );
}

    }

    @Override
    public int compareTo(TopicPullStats other) {
        // Arguments are reversed so sorting puts the highest score first.
        return Double.compare(other.score, this.score);
    }

    // Getters
    public String getTopicName() { return topicName; }
    public double getScore() { return score; }
    public long getLastSuccessTime() { return lastSuccessTime; }
    public long getConsecutiveEmpty() { return consecutiveEmpty.get(); }
}
