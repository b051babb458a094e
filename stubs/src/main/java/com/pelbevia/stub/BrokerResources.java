/*
 * Stands in for the product's broker administration (see BrokerStandIn): the resources the broker
 * process uses (admin code BROKER_RESOURCES), read at each query from this machine: the process
 * from /proc/self and the JVM, memory from /proc/meminfo, the disk the working directory lies on,
 * and the traffic of the interface the stand-in listens on from /proc/net/dev. The stand-in has
 * no raft peers, so it reports no raft traffic.
 */
package com.pelbevia.stub;

import com.google.protobuf.ByteString;
import com.pelbevia.client.remoting.enums.ResponseCode;
import com.pelbevia.htp.client.proto.Broker;
import com.pelbevia.htp.client.proto.CommonHeader;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class BrokerResources {

    private BrokerResources() {
    }

    static AdminRole.Answer query(CommonHeader.HtpOperation operation, ByteString requestData) {
        if (operation != CommonHeader.HtpOperation.QUERY_OP) {
            return AdminRole.Answer.of(ResponseCode.CB_INVALID_PARAMETER.getStateCode());
        }
        try {
            FileStore disk = Files.getFileStore(Paths.get(System.getProperty("user.dir")));
            CommonHeader.HtpDiskIOStats diskStats = CommonHeader.HtpDiskIOStats.newBuilder()
                    .setDiskName(BrokerStandIn.bytes(disk.name()))
                    .setWriteBytes(Long.parseLong(fields("/proc/self/io").getOrDefault("write_bytes", "0")))
                    .build();
            Broker.BrokerStats stats = Broker.BrokerStats.newBuilder()
                    .setTime(System.currentTimeMillis())
                    .addStat(process())
                    .setSystem(CommonHeader.HtpSystemInfo.newBuilder()
                            .addMemory(CommonHeader.HtpMemStats.newBuilder().setTotal(kib(fields("/proc/meminfo").get("MemTotal"))))
                            .addFileSystem(CommonHeader.HtpFileSystemStats.newBuilder()
                                    .setDeviceName(BrokerStandIn.bytes(disk.name())).setSize(disk.getTotalSpace())))
                    .setStore(diskStats)
                    .setLog(diskStats)
                    .addListenNio(listenTraffic())
                    .build();
            return new AdminRole.Answer(AdminRole.SUCCESS, stats.toByteString());
        } catch (IOException | RuntimeException e) {
            return AdminRole.Answer.of(ResponseCode.CB_UNKNOWN_ERR.getStateCode());
        }
    }

    /** This process: /proc/self/stat and /proc/self/status, with start and CPU time from the JVM. */
    private static CommonHeader.HtpProcStats process() throws IOException {
        String stat = read("/proc/self/stat");
        String name = stat.substring(stat.indexOf('(') + 1, stat.lastIndexOf(')'));
        // the fields after the name, from the state on
        String[] after = stat.substring(stat.lastIndexOf(')') + 2).split(" ");
        Map<String, String> status = fields("/proc/self/status");
        String[] uid = status.get("Uid").split("\\s+");
        String[] gid = status.get("Gid").split("\\s+");
        RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
        long cpuNanos = ((com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean()).getProcessCpuTime();
        double cpuPercent = runtime.getUptime() <= 0 ? 0
                : cpuNanos / 1e4 / runtime.getUptime() / Runtime.getRuntime().availableProcessors();
        return CommonHeader.HtpProcStats.newBuilder()
                .setName(BrokerStandIn.bytes(name))
                .setTitle(BrokerStandIn.bytes(("java " + System.getProperty("sun.java.command", "")).trim()))
                .setPid(Integer.parseInt(stat.substring(0, stat.indexOf(' '))))
                .setParent(Integer.parseInt(after[1]))
                .setPgid(Integer.parseInt(after[2]))
                .setSessid(Integer.parseInt(after[3]))
                .setUid(Integer.parseInt(uid[0]))
                .setEuid(Integer.parseInt(uid[1]))
                .setGid(Integer.parseInt(gid[0]))
                .setEgid(Integer.parseInt(gid[1]))
                .setVoluntarySwitches(Long.parseLong(status.get("voluntary_ctxt_switches")))
                .setInvoluntarySwitches(Long.parseLong(status.get("nonvoluntary_ctxt_switches")))
                .setContextSwitches(Long.parseLong(status.get("voluntary_ctxt_switches"))
                        + Long.parseLong(status.get("nonvoluntary_ctxt_switches")))
                .setStartTime(runtime.getStartTime() / 1000)
                .setTimeSpent(cpuNanos / 1_000_000_000L)
                .setNice(Integer.parseInt(after[16]))
                .setState(state(after[0].charAt(0)))
                .setCpuPercent(cpuPercent)
                .setProcSize(kib(status.get("VmSize")))
                .setProcResident(kib(status.get("VmRSS")))
                .build();
    }

    private static CommonHeader.HtpProcState state(char code) {
        switch (code) {
            case 'R':
                return CommonHeader.HtpProcState.PROC_RUNNING;
            case 'S':
            case 'D':
            case 'I':
                return CommonHeader.HtpProcState.PROC_SLEEPING;
            case 'T':
            case 't':
                return CommonHeader.HtpProcState.PROC_STOPPED;
            case 'Z':
                return CommonHeader.HtpProcState.PROC_ZOMBIE;
            default:
                return CommonHeader.HtpProcState.PROC_STATE_UNKNOWN;
        }
    }

    /** The counters /proc/net/dev keeps for the interface that holds the listen address. */
    private static CommonHeader.HtpNetIOStats listenTraffic() throws IOException {
        String interfaceName = NetworkInterface.getByInetAddress(InetAddress.getByName(BrokerStandIn.HOST)).getName();
        for (String line : Files.readAllLines(Paths.get("/proc/net/dev"), StandardCharsets.UTF_8)) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equals(interfaceName)) {
                String[] counters = line.substring(colon + 1).trim().split("\\s+");
                return CommonHeader.HtpNetIOStats.newBuilder()
                        .setInterfaceName(BrokerStandIn.bytes(interfaceName))
                        .setRx(Long.parseLong(counters[0])).setIpackets(Long.parseLong(counters[1]))
                        .setIerrors(Long.parseLong(counters[2]))
                        .setTx(Long.parseLong(counters[8])).setOpackets(Long.parseLong(counters[9]))
                        .setOerrors(Long.parseLong(counters[10]))
                        .build();
            }
        }
        throw new IOException("no counters of interface " + interfaceName);
    }

    /** The "name: value" lines of a /proc file. */
    private static Map<String, String> fields(String file) throws IOException {
        Map<String, String> fields = new HashMap<>();
        List<String> lines = Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8);
        for (String line : lines) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                fields.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
            }
        }
        return fields;
    }

    /** A "1234 kB" value in bytes. */
    private static long kib(String value) {
        return Long.parseLong(value.split("\\s+")[0]) * 1024;
    }

    private static String read(String file) throws IOException {
        return new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8).trim();
    }
}
