package com.pelbevia.client.tools.command;

import com.pelbevia.client.admin.TLQManager;
import com.pelbevia.client.common.TopicType;
import com.pelbevia.client.consumer.PullResult;
import com.pelbevia.client.exception.HTPException;
import com.pelbevia.client.htp.consumer.HTPPullConsumer;
import com.pelbevia.client.htp.producer.HtpProducer;
import com.pelbevia.client.message.Message;
import com.pelbevia.client.remoting.enums.ResponseCode;
import com.pelbevia.client.tools.admin.DefaultHTPAdmin;
import com.pelbevia.stub.BrokerStandIn;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The admin command line's jobs, each run through HTPAdminStartup.main0 against the broker
 * stand-in started in-process on a free port, judged by what the command prints.
 */
class AdminJobTest {

    private static final String NS = "adminNs";
    private static final String TOPIC = "adminTopic";

    private BrokerStandIn standIn;
    private String nameServer;
    private String brokerAddr;
    private final List<Runnable> shutdowns = new ArrayList<>();

    @BeforeEach
    void startStandIn() throws Exception {
        standIn = new BrokerStandIn().start(0);
        nameServer = "tcp://" + standIn.getAddress();
        brokerAddr = "tcp://" + standIn.getAddress();
    }

    @AfterEach
    void stop() {
        shutdowns.forEach(Runnable::run);
        standIn.shutdown();
    }

    @Test
    void namespacesAreCreatedListedAndDeleted() throws Exception {
        assertContains(run("createNamespace", "-n", nameServer, "-d", NS), "create namespace to " + brokerAddr + " success.");
        assertContains(run("queryNamespaces", "-n", nameServer), NS);
        assertContains(run("deleteNamespace", "-n", nameServer, "-d", NS), "delete namespace [" + brokerAddr + "] from broker success.");
        // Once the only namespace is deleted, the list prints its empty message.
        assertContains(run("queryNamespaces", "-n", nameServer), "no namespaces!");
    }

    @Test
    void topicsAreCreatedListedRoutedAndDeletedOnlyInAnExistingNamespace() throws Exception {
        run("createNamespace", "-n", nameServer, "-d", NS);
        assertContains(run("createTopic", "-n", nameServer, "-d", NS, "-t", TOPIC), "create topic to " + brokerAddr + " success.");
        assertContains(run("queryTopics", "-n", nameServer, "-d", NS, "-b", brokerAddr), TOPIC);
        String route = run("queryTopicRoute", "-n", nameServer, "-d", NS, "-t", TOPIC, "-c", BrokerStandIn.DEFAULT_CLUSTER);
        assertContains(route, "broker-" + standIn.getPort());
        assertContains(route, "running");
        assertContains(run("deleteTopic", "-n", nameServer, "-d", NS, "-t", TOPIC), "delete topic [" + brokerAddr + "] from broker success.");
        // The deleted topic no longer shows up in the topic list.
        assertFalse(run("queryTopics", "-n", nameServer, "-d", NS, "-b", brokerAddr).contains(TOPIC));
        // Deleting the topic a second time reports the broker's topic-not-exist remark.
        assertContains(run("deleteTopic", "-n", nameServer, "-d", NS, "-t", TOPIC), "errorMsg='" + ResponseCode.CB_TOPIC_NOT_EXIST.getRemark() + "'");
        // Creating a topic in a namespace that was never created fails, and the printed
        // AdminResult carries code 37.
        assertContains(run("createTopic", "-n", nameServer, "-d", "missingNs", "-t", TOPIC), "fail.msg:AdminResult{success=false, code=37");
    }

    @Test
    void exportedTopicsAreImportedAgain(@TempDir Path dir) throws Exception {
        run("createNamespace", "-n", nameServer, "-d", NS);
        run("createTopic", "-n", nameServer, "-d", NS, "-t", "t1");
        run("createTopic", "-n", nameServer, "-d", NS, "-t", "t2");
        assertContains(run("exportTopics", "-n", nameServer, "-f", dir.toString()), "export topics to file");
        Path file = dir.resolve(standIn.getAddress().replace(":", "_") + "_ns_topics.json");
        // Both topics are deleted first, so the import has to create them again.
        run("deleteTopic", "-n", nameServer, "-d", NS, "-t", "t1");
        run("deleteTopic", "-n", nameServer, "-d", NS, "-t", "t2");
        String imported = run("importTopics", "-n", nameServer, "-f", file.toString());
        assertContains(imported, "import namespace[" + NS + "] topic[t1] to " + brokerAddr + " success.");
        assertContains(imported, "import namespace[" + NS + "] topic[t2] to " + brokerAddr + " success.");
        String topics = run("queryTopics", "-n", nameServer, "-d", NS, "-b", brokerAddr);
        assertContains(topics, "t1");
        assertContains(topics, "t2");
    }

    @Test
    void accountsAndTheirPermissionsAreKept(@TempDir Path dir) throws Exception {
        assertContains(run("createAccount", "-n", nameServer, "-u", "user1", "-p", "Passw0rd.1"), "create account to " + brokerAddr + " success.");
        assertContains(run("updateAccount", "-n", nameServer, "-u", "user1", "-p", "Newpass1.x"), "update account secret to " + brokerAddr + " success.");
        Path perms = dir.resolve("perms.json");
        // The perms file holds account user2, whose group1 permission is 2 for create and 3 for
        // the update that follows.
        Files.write(perms, permsJson(2).getBytes(StandardCharsets.UTF_8));
        assertContains(run("createAccountPerms", "-n", nameServer, "-f", perms.toString()), "create account [user2] to " + brokerAddr + " success.");
        Files.write(perms, permsJson(3).getBytes(StandardCharsets.UTF_8));
        assertContains(run("updateAccountPerms", "-n", nameServer, "-f", perms.toString()), "update account [user2] perm to " + brokerAddr + " success.");
        String accounts = run("queryAccounts", "-n", nameServer);
        assertContains(accounts, "#Account:user1");
        // queryAccounts prints passwords, so seeing the new one shows that updateAccount took
        // effect.
        assertContains(accounts, "#Password:Newpass1.x");
        assertContains(accounts, "#Account:user2");
        assertContains(accounts, "group1");
        assertContains(accounts, "topic1");
        assertContains(run("exportAccounts", "-n", nameServer, "-f", dir.toString()), "export accounts to file");
        String exported = new String(Files.readAllBytes(dir.resolve(standIn.getAddress().replace(":", "_") + "_accounts.json")), StandardCharsets.UTF_8);
        assertContains(exported, "user2");
        // A comma-separated list deletes both accounts in one call.
        assertContains(run("deleteAccount", "-n", nameServer, "-u", "user1,user2"), "delete account [" + brokerAddr + "] from broker success.");
        // Deleting an account that is already gone fails.
        assertContains(run("deleteAccount", "-n", nameServer, "-u", "user1"), "from broker fail.msg");
        assertContains(run("queryAccounts", "-n", nameServer), "The account password is not configured");
    }

    @Test
    void whiteIpsAreAddedListedAndRemoved() throws Exception {
        // Two addresses are added at once; one is then deleted and the other must stay.
        assertContains(run("createWhiteIp", "-n", nameServer, "-i", "127.0.0.2,127.0.0.3"), "create whiteIpAddr to " + brokerAddr + " success.");
        assertContains(run("deleteWhiteIp", "-n", nameServer, "-i", "127.0.0.2"), "delete whiteIpAddr [" + brokerAddr + "] from broker success.");
        String list = run("queryWhiteIps", "-n", nameServer);
        assertContains(list, "127.0.0.3");
        assertFalse(list.contains("127.0.0.2"), list);
        // Deleting the same address a second time fails.
        assertContains(run("deleteWhiteIp", "-n", nameServer, "-i", "127.0.0.2"), "from broker fail.msg");
    }

    @Test
    void consumerGroupProgressFollowsTheAcksAndIsResetAndDeleted() throws Exception {
        // Three messages are sent and pulled with client acknowledgement, then all three are
        // acked, so the group's progress stands at 3.
        createTopic();
        send("one", "two", "three");
        HTPPullConsumer consumer = new HTPPullConsumer(nameServer, NS);
        consumer.setConsumerGroup("adminGroup");
        consumer.setClientAcknowledge();
        consumer.subscribe(TOPIC);
        consumer.start();
        PullResult pulled = consumer.pull(32);
        assertEquals(3, pulled.getMsgFoundList().size());
        consumer.acknowledge(pulled);
        consumer.shutdown();

        // with puts the command name first and then these shared options.
        String[] where = {"-n", nameServer, "-d", NS, "-t", TOPIC};
        assertContains(run(with(where, "queryConsumerGroups")), "adminGroup");
        // Whitespace is collapsed so the table's columns compare with single spaces; after three
        // acks the row reads 3 0 3.
        assertContains(run(with(where, "queryConsumerGroupProgress", "-g", "adminGroup")).replaceAll("\\s+", " "), "adminGroup 3 0 3");
        assertContains(run(with(where, "resetConsumerGroupProgress", "-g", "adminGroup", "-o", "0")), "success.");
        // After a reset to offset 0 the first two numbers swap to 0 3, while the third stays at
        // the three messages sent.
        assertContains(run(with(where, "queryConsumerGroupProgress", "-g", "adminGroup")).replaceAll("\\s+", " "), "adminGroup 0 3 3");
        assertContains(run(with(where, "deleteConsumerGroup", "-g", "adminGroup")), "success.");
        assertContains(run(with(where, "queryConsumerGroups")), "no consumerGroups!");
        // Once the group is deleted, resetting it fails with code 1203.
        assertContains(run(with(where, "resetConsumerGroupProgress", "-g", "adminGroup", "-o", "-1")), "code=1203");
    }

    @Test
    void groupFilterRulesAreSetListedAndRemoved() throws Exception {
        // The filter expression is passed as one argument, so the shell-like "||" reaches the
        // command unchanged.
        assertContains(run("createGroupFilterRule", "-n", nameServer, "-g", "adminGroup", "-s", "tagA||tagB"), "success.");
        String rules = run("queryGroupFilterRule", "-n", nameServer);
        assertContains(rules, "adminGroup");
        assertContains(rules, "tagA||tagB");
        assertContains(run("deleteGroupFilterRule", "-n", nameServer, "-g", "adminGroup"), "success.");
        assertContains(run("queryGroupFilterRule", "-n", nameServer), "no group filter rules!");
        // Deleting a rule that is already gone fails.
        assertContains(run("deleteGroupFilterRule", "-n", nameServer, "-g", "adminGroup"), "fail.msg");
    }

    @Test
    void messagesAreFoundByTopicByIdCountedAndDelayedOnesListed() throws Exception {
        createTopic();
        assertContains(run("sendTestMessage", "-n", nameServer, "-d", NS, "-t", TOPIC, "-m", "hello admin"), "sent successfully");
        // queryMessageByTopic ends the JVM when it is done, so it runs under runBlockingExit.
        String byTopic = runBlockingExit("queryMessageByTopic", "-n", nameServer, "-b", brokerAddr, "-d", NS, "-t", TOPIC);
        assertContains(byTopic, "#MsgId");
        assertContains(byTopic.replaceAll("\\s+", " "), " 11 ");
        // The server message id joins the cluster, the broker name and the fields 1, 2 and 0 with
        // '@'; replacing the 2 with 9 on the next line makes the lookup fail.
        String serverMsgId = BrokerStandIn.DEFAULT_CLUSTER + "@broker-" + standIn.getPort() + "@1@2@0";
        assertContains(run("queryMessageById", "-n", nameServer, "-i", serverMsgId), "hello admin");
        assertContains(run("queryMessageById", "-n", nameServer, "-i", serverMsgId.replace("@1@2@", "@1@9@")), "fail.msg");
        assertContains(run("queryMessageCount", "-n", nameServer, "-d", NS, "-t", TOPIC).replaceAll("\\s+", " "), NS + " " + TOPIC + " 1 ");

        HtpProducer producer = producer();
        Message delayed = new Message(TOPIC, "later".getBytes(StandardCharsets.UTF_8));
        // A delay of 3600 keeps the message in the schedule queue, so the schedule queries list it
        // and count 1 in the first column.
        delayed.setDelayTime(3600);
        producer.send(delayed);
        assertContains(run("queryScheduleMsg", "-n", nameServer, "-d", NS, "-t", TOPIC), "later");
        assertContains(run("queryScheduleMsgCount", "-n", nameServer, "-d", NS, "-t", TOPIC).replaceAll("\\s+", " "), NS + " " + TOPIC + " 1 0 0 ");
    }

    @Test
    void anAdminKeepsItsBrokerAfterQueryingAMessageOnAnother() throws Exception {
        createTopic();
        send("hello admin");
        BrokerStandIn other = new BrokerStandIn().start(0);
        shutdowns.add(other::shutdown);
        standIn.addBroker(other);
        DefaultHTPAdmin admin = new DefaultHTPAdmin();
        admin.setNamesrvAddr(nameServer);
        admin.setBrokerAddr("tcp://" + other.getAddress());
        admin.start();
        shutdowns.add(admin::shutdown);
        String serverMsgId = BrokerStandIn.DEFAULT_CLUSTER + "@broker-" + standIn.getPort() + "@1@2@0";
        assertTrue(admin.queryMsgByServerMsgId(serverMsgId).isSuccess());
        assertEquals(other.getAddress(), admin.getBrokerAddr());
    }

    @Test
    void clusterBrokersClientsAndLinksAreShownAndOfflineBrokersDeleted() throws Exception {
        createTopic();
        send("one");
        // The second broker is registered and then shut down, so it is listed as offline.
        BrokerStandIn other = new BrokerStandIn().start(0);
        standIn.addBroker(other);
        other.shutdown();
        String otherName = "broker-" + other.getPort();

        assertContains(run("queryClusterNames", "-n", nameServer), BrokerStandIn.DEFAULT_CLUSTER);
        String brokers = run("queryBrokers", "-n", nameServer);
        assertContains(brokers.replaceAll("\\s+", " "), "broker-" + standIn.getPort() + " " + BrokerStandIn.DEFAULT_CLUSTER + " 127.0.0.1 " + standIn.getPort() + " online");
        assertContains(brokers.replaceAll("\\s+", " "), otherName + " " + BrokerStandIn.DEFAULT_CLUSTER + " 127.0.0.1 " + other.getPort() + " offline");
        assertContains(run("queryClusterState", "-n", nameServer, "-b", brokerAddr).replaceAll("\\s+", " "), NS + " " + TOPIC + " 1 ");
        HTPPullConsumer consumer = new HTPPullConsumer(nameServer, NS);
        shutdowns.add(consumer::shutdown);
        consumer.setConsumerGroup("adminGroup");
        consumer.subscribe(TOPIC);
        consumer.start();
        assertContains(run("queryClient", "-n", nameServer, "-b", brokerAddr).replaceAll("\\s+", " "), " adminGroup ");

        String delete = run("deleteOfflineBroker", "-n", nameServer, "-c", BrokerStandIn.DEFAULT_CLUSTER, "-b", otherName);
        assertContains(delete, "success.");
        assertFalse(run("queryBrokers", "-n", nameServer).contains(otherName));
        // deleteOfflineBroker refuses a broker that is still online.
        assertContains(run("deleteOfflineBroker", "-n", nameServer, "-c", BrokerStandIn.DEFAULT_CLUSTER,
                "-b", "broker-" + standIn.getPort()), "fail.msg");

        assertContains(run("checkLinkStatus", "-a", nameServer), "is connected");
        // freePort's socket is closed once freePort returns, so nothing listens on that port and
        // the link check reports it unreachable.
        assertContains(run("checkLinkStatus", "-a", "tcp://" + BrokerStandIn.HOST + ":" + freePort()), "is not reachable");
    }

    @Test
    void brokerConfigIsQueriedAndUpdated() throws Exception {
        assertContains(run("queryBrokerConfig", "-n", nameServer, "-b", brokerAddr).replaceAll("\\s+", " "),
                "system.listen_port = " + standIn.getPort());
        assertContains(run("updateBrokerConfig", "-n", nameServer, "-b", brokerAddr, "-k", "system.log_level", "-v", "warn"),
                "update broker config success");
        assertContains(run("queryBrokerConfig", "-n", nameServer, "-b", brokerAddr).replaceAll("\\s+", " "), "system.log_level = warn");
        // Changing the listen port is refused.
        assertContains(run("updateBrokerConfig", "-n", nameServer, "-b", brokerAddr, "-k", "system.listen_port", "-v", "1"),
                "update broker config fail");
    }

    @Test
    void serverResourcesAreReadFromThisMachine() throws Exception {
        String resources = run("serverPhyResource", "-n", nameServer, "-b", brokerAddr);
        assertContains(resources, "Broker Address: " + brokerAddr);
        assertContains(resources, "java");
        Locale locale = Locale.getDefault();
        // Runs the command again under the German default locale, and its output must still
        // contain "java"; the old locale is restored in finally.
        Locale.setDefault(Locale.GERMANY);
        try {
            assertContains(run("serverPhyResource", "-n", nameServer, "-b", brokerAddr), "java");
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    void licenceQueryIsRefused() throws Exception {
        // The license query fails, and the failure names the name server it asked.
        assertContains(run("queryLicense", "-n", nameServer), "query license information from " + nameServer + " fail.msg");
    }

    @Test
    void tlqManagerCreatesListsAndDeletesDomainsAndTopics() throws Exception {
        // The same namespace and topic lifecycle goes through the TLQManager API, where a
        // namespace is called a domain.
        TLQManager manager = new TLQManager();
        manager.setNamesrvAddr(nameServer);
        manager.start();
        shutdowns.add(manager::shutdown);
        assertTrue(manager.createDomain(NS));
        assertTrue(manager.createTopic(TOPIC, TopicType.NORMAL, NS));
        assertTrue(manager.queryDomainExist(NS));
        assertTrue(manager.queryTopicExist(TOPIC, NS));
        // The domain holds only the one topic just created.
        assertEquals(Arrays.asList(TOPIC), manager.fetchDomainTopicInfos(NS));
        assertTrue(manager.deleteTopic(TOPIC, NS));
        assertFalse(manager.queryTopicExist(TOPIC, NS));
        assertTrue(manager.deleteDomain(NS));
        assertFalse(manager.queryDomainExist(NS));
    }

    private void createTopic() throws Exception {
        run("createNamespace", "-n", nameServer, "-d", NS);
        run("createTopic", "-n", nameServer, "-d", NS, "-t", TOPIC);
    }

    private HtpProducer producer() throws HTPException {
        HtpProducer producer = new HtpProducer(nameServer, NS, TOPIC);
        // shutdown is registered before start, so stop still runs it if start throws.
        shutdowns.add(producer::shutdown);
        producer.start();
        return producer;
    }

    private void send(String... bodies) throws HTPException {
        HtpProducer producer = producer();
        for (String body : bodies) {
            producer.send(new Message(TOPIC, body.getBytes(StandardCharsets.UTF_8)));
        }
    }

    private static String permsJson(int groupPerm) {
        // One account, user2, with default permissions 0, group1 at the given permission, and
        // topic1 at permission 2 inside NS.
        return "{\"accountList\":[{\"userName\":\"user2\",\"password\":\"Passw0rd.2\",\"defaultGroupPerm\":0,"
                + "\"defaultNamespacePerm\":0,\"groupPerms\":[{\"name\":\"group1\",\"perm\":" + groupPerm + "}],"
                + "\"namespacePerms\":[{\"name\":\"" + NS + "\",\"defaultTopicPerm\":0,\"topicPerms\":[{\"name\":\"topic1\",\"perm\":2}]}]}]}";
    }

    /**
     * For example, with(where, "queryConsumerGroups") yields queryConsumerGroups -n nameServer -d
     * adminNs -t adminTopic.
     */
    private static String[] with(String[] common, String command, String... more) {
        List<String> args = new ArrayList<>();
        args.add(command);
        args.addAll(Arrays.asList(common));
        args.addAll(Arrays.asList(more));
        return args.toArray(new String[0]);
    }

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName(BrokerStandIn.HOST))) {
            return socket.getLocalPort();
        }
    }

    private static void assertContains(String output, String expected) {
        // The failure message is built only when the check fails, and it shows the whole output.
        assertTrue(output.contains(expected), () -> "expected [" + expected + "] in:\n" + output);
    }

    /** What the command prints on System.out and System.err. */
    private static String run(String... args) throws Exception {
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Both streams go to one autoflush buffer, so error output and normal output are captured
        // in the order they were printed.
        PrintStream capture = new PrintStream(buffer, true, "UTF-8");
        System.setOut(capture);
        System.setErr(capture);
        try {
            HTPAdminStartup.main0(args, null);
        } finally {
            // Restored in finally, so a command that throws does not leave later tests writing
            // into a dead buffer.
            System.setOut(out);
            System.setErr(err);
        }
        return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
    }

    /** Runs a command that ends the JVM when done, keeping the JVM alive; skipped where that cannot be done. */
    @SuppressWarnings("removal")
    private static String runBlockingExit(String... args) throws Exception {
        try {
            // Every permission is allowed except exit, which throws SecurityException, so the
            // command's System.exit cannot end the test JVM.
            System.setSecurityManager(new SecurityManager() {
                @Override
                public void checkPermission(Permission perm) {
                }

                @Override
                public void checkExit(int status) {
                    throw new SecurityException("exit " + status);
                }
            });
        } catch (UnsupportedOperationException e) {
            // Where the JVM refuses to install a security manager, the assumption marks the test
            // as skipped rather than failed.
            Assumptions.assumeTrue(false, "this JVM does not let a test keep System.exit from ending it");
        }
        try {
            return run(args);
        } finally {
            // The manager is removed even on failure, so later tests run without it.
            System.setSecurityManager(null);
        }
    }
}
