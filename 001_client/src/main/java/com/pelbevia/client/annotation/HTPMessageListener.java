/*
 * Runtime-retained annotation placed on a type or method to describe an HTP subscription; only
 * topic and namespace must be given, and every other element falls back to the default written
 * beside it. Its enum-typed elements draw on this package (PullType, ConsumeMode) and on the
 * consumer common package (RebalanceStrategy, PullFromWhere, ConsumeModel). nameServer defaults to
 * a property placeholder rather than a literal address.
 */
package com.pelbevia.client.annotation;

import com.pelbevia.client.consumer.common.ConsumeModel;
import com.pelbevia.client.consumer.common.PullFromWhere;
import com.pelbevia.client.consumer.common.RebalanceStrategy;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface HTPMessageListener {
    // Spring-style placeholder for the htp.name-srv-url property; it stays literal text unless
    // whatever reads the annotation resolves it.
    public final static String NAME_SERVER_URL = "${htp.name-srv-url}";

    String consumerGroup() default "DEFAULT_CONSUMER";

    String topic();

    String namespace();

    String cluster() default "defaultCluster";

    PullType pullType() default PullType.PullContinue;

    RebalanceStrategy rebalanceStrategy() default RebalanceStrategy.ShareAll;

    PullFromWhere pullFromWhere() default PullFromWhere.LocalOffset;

    ConsumeModel consumeModel() default ConsumeModel.CLUSTERING;

    ConsumeMode consumerMode() default ConsumeMode.ORDERLY;

    int pullInterval() default 0;

    int pullBatchSize() default 32;

    int maxCachedMessageCount() default 1000;

    int maxCachedBufferSize() default 100;

    int concurrentlyMaxSpan() default 2000;

    int suspendTime() default 1000;

    int maxReconsumeTimes() default -1;

    String deadLetterTopic() default "";

    String nameServer() default NAME_SERVER_URL;

    String userName() default "";

    String passWord() default "";

    boolean autoCommit() default true;

    int updateSubscriptionInterval() default 30000;

    boolean allowCreateTopicDelayed() default true;

    // Evaluates to 20000.
    long waitInterval() default 1000 * 20;

}
