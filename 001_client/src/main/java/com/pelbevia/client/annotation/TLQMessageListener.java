/*
 * Runtime-retained annotation on a type or method describing a TLQ subscription by topicOrQueue
 * and domain, with modelType choosing TOPIC or QUEUE; the other elements have defaults, including
 * a one-message pull batch and a starting offset of 0.
 */
package com.pelbevia.client.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface TLQMessageListener {
    // Placeholders for the tlq.name-srv-url and tlq.broke-url properties, used as the defaults of
    // nameServer and brokeServer.
    public final static String NAME_SERVER_URL = "${tlq.name-srv-url}";
    public final static String BROKER_SERVER_URL = "${tlq.broke-url}";

    String consumerGroup() default "DEFAULT_Pull_CONSUMER";

    String topicOrQueue();

    String domain();

    int pullBatchSize() default 1;

    long nextOffset() default 0;

    PullType pullType() default PullType.PullContinue;

    ModelType modelType() default ModelType.TOPIC;

    ConsumeMode consumerMode() default ConsumeMode.ORDERLY;

    String nameServer() default NAME_SERVER_URL;

    String brokeServer() default BROKER_SERVER_URL;

    String userName() default "";

    String passWord() default "";

    boolean autoCommit() default true;

}
