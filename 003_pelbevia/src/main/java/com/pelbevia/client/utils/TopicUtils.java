/*
 * Expands a consumer's topic rule into subscriptions by reading every topic of the configured
 * domain in the default cluster and adding one subscription per topic the rule matches. Two entry
 * points differ only in how the topic list is fetched: a temporary admin client that is started
 * and shut down around the call, or an existing client API with a given name server address and
 * the config's connect timeout. Both return at once on a blank rule. Both hand the fetch result to
 * addMatchedTopics, which turns the rule into one regular expression through toPattern and writes
 * into the caller's map. A failed fetch surfaces as TLQClientException.
 */
package com.pelbevia.client.utils;

import com.pelbevia.client.common.DomainTopicSet;
import com.pelbevia.client.common.FilterAPI;
import com.pelbevia.client.common.UtilAll;
import com.pelbevia.client.config.ClientConfig;
import com.pelbevia.client.consumer.common.SubscriptionData;
import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.factory.TLQClientAPIImpl;
import com.pelbevia.client.tools.admin.DefaultHTPAdmin;
import com.pelbevia.client.tools.admin.common.AdminResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.List;
import java.util.concurrent.ConcurrentMap;
import java.util.regex.Pattern;

/**
 * Expands a consumer's topic rule into subscriptions. A rule is a comma-separated list of topic
 * patterns where '*' stands for any characters within one dot-separated level and '#' for any
 * characters across levels: "order.*,pay#" takes "order.new" and "pay.done.today".
 */
public class TopicUtils {
    private static final Logger log = LoggerFactory.getLogger(TopicUtils.class);
    /**
     * Cluster name passed to both topic-list fetches; only the domain comes from the config.
     */
    private static final String DEFAULT_CLUSTER = "defaultCluster";

    /**
     * Reads the topic list of the config's domain from the name server through a short-lived
     * admin client.
     */
    public static void getTopicListByRegex(ConcurrentMap<String, SubscriptionData> subscriptionInner, String subRule,
                                           ClientConfig clientConfig) throws TLQClientException {
        // A blank rule leaves the map unchanged and contacts no server.
        if (UtilAll.isBlank(subRule)) {
            return;
        }
        DefaultHTPAdmin admin = new DefaultHTPAdmin();
        // The scheme is prepended to whatever address the config holds.
        admin.setNamesrvAddr("tcp://" + clientConfig.getNamesrvAddr());
        admin.setUsername(clientConfig.getUsername());
        admin.setPassword(clientConfig.getPassword());
        // The client must be started before the fetch; the finally block shuts it down whether the
        // fetch succeeds or throws.
        admin.start();
        try {
            addMatchedTopics(subscriptionInner, subRule, admin.fetchTopicListFromNameSrv(DEFAULT_CLUSTER, clientConfig.getDomain()));
        } catch (TLQClientException e) {
            // Rethrown as is, so the error message built in addMatchedTopics is not wrapped a
            // second time.
            throw e;
        } catch (Exception e) {
            // Any other failure, including a wrong result type, is wrapped with the rule in the
            // message.
            throw new TLQClientException("get topic list of rule [" + subRule + "] fail", e);
        } finally {
            admin.shutdown();
        }
    }

    /**
     * Same as above over an existing connection to the name server at namesrvAddr.
     */
    public static void getTopicListByRegex(ConcurrentMap<String, SubscriptionData> subscriptionInner, String subRule,
                                           ClientConfig clientConfig, String namesrvAddr,
                                           TLQClientAPIImpl clientAPI) throws TLQClientException {
        if (UtilAll.isBlank(subRule)) {
            return;
        }
        try {
            addMatchedTopics(subscriptionInner, subRule, clientAPI.fetchTopicListFromNameSrv(namesrvAddr, DEFAULT_CLUSTER,
                    clientConfig.getDomain(), clientConfig.getConnectTimeoutMills()));
        } catch (TLQClientException e) {
            throw e;
        } catch (Exception e) {
            throw new TLQClientException("get topic list of rule [" + subRule + "] fail", e);
        }
    }

    @SuppressWarnings("unchecked")
    private static void addMatchedTopics(ConcurrentMap<String, SubscriptionData> subscriptionInner, String subRule,
                                         AdminResult result) throws TLQClientException {
        // A result that reports failure becomes an exception carrying the server's error text and
        // no cause.
        if (!result.isSuccess()) {
            throw new TLQClientException("get topic list of rule [" + subRule + "] fail: " + result.getErrorMsg(), null);
        }
        Pattern pattern = toPattern(subRule);
        // The result data is cast unchecked to a list of topic sets; any other type throws
        // ClassCastException here.
        for (DomainTopicSet domainTopicSet : (List<DomainTopicSet>) result.getData()) {
            for (String topic : domainTopicSet.getTopics()) {
                // matches() tests the whole topic name, not a substring. A topic already in the
                // map is skipped, so an existing subscription is never replaced.
                if (pattern.matcher(topic).matches() && !subscriptionInner.containsKey(topic)) {
                    log.info("topic [{}] matches rule [{}]", topic, subRule);
                    subscriptionInner.put(topic, FilterAPI.buildSubscriptionData(topic, true));
                }
            }
        }
    }

    /**
     * Joins the rule's items into one alternation, translating each character on its own. For
     * "order.*,pay#" the first item gives quoted o,r,d,e,r,'.' and then [^.]*, so it takes
     * "order.new" but not "order.new.x". The second item gives quoted p,a,y and then .*, which
     * takes "pay.done.today". A rule made only of commas and spaces yields an empty pattern, which
     * matches only an empty topic name.
     */
    static Pattern toPattern(String subRule) {
        StringBuilder regex = new StringBuilder();
        for (String item : subRule.split(",")) {
            // Skips blank items, so ",," or a trailing comma does not add an empty alternative
            // that would match an empty topic.
            if (item.trim().isEmpty()) {
                continue;
            }
            if (regex.length() > 0) {
                regex.append('|');
            }
            for (char c : item.trim().toCharArray()) {
                if (c == '*') {
                    regex.append("[^.]*");
                } else if (c == '#') {
                    regex.append(".*");
                } else {
                    // Each other character is quoted, so '.', '+' or '?' in a topic name match
                    // only themselves.
                    regex.append(Pattern.quote(String.valueOf(c)));
                }
            }
        }
        return Pattern.compile(regex.toString());
    }
}
