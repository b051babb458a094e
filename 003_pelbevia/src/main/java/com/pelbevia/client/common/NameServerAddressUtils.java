package com.pelbevia.client.common;

import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.utils.Validators;
import org.apache.commons.validator.routines.InetAddressValidator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.StringJoiner;
import java.util.regex.Pattern;

public class NameServerAddressUtils {
    //协议匹配
    private static String tcpRegex = "(?i)(tcp:)";
    /**
     * Hostname of 3 to 255 characters with at least two dot-separated labels, each starting with a
     * letter or digit and 1 to 63 characters long.
     */
    private static String dnsRegex = "^(?=^.{3,255}$)[a-zA-Z0-9][-a-zA-Z0-9]{0,62}(\\.[a-zA-Z0-9][-a-zA-Z0-9]{0,62})+$";
    /**
     * Accepts decimal ports 1 to 65535 with no leading zero; for example, 65535 passes, while 0,
     * 080 and 65536 fail.
     */
    private static String portRegex = "^([1-9]\\d{0,3}|[1-5]\\d{4}|6[0-4]\\d{3}|65[0-4]\\d{2}|655[0-2]\\d|6553[0-5])$";
    private static final Logger log = LoggerFactory.getLogger(NameServerAddressUtils.class);
    public static String nameServerAddressIP(String addressIPv4String,String netWork) throws TLQClientException {

        if (Validators.isEmpty(addressIPv4String)) {
            log.error("Nameserver address cannot be empty!");
            throw new TLQClientException("Nameserver address cannot be empty!", null);
        }

        String[] item = addressIPv4String.split(",");
        // Keyed by the entry text, so a repeated entry is stored only once. HashMap iteration also
        // makes the output order independent of the input order.
        HashMap<String, String[]> map = new HashMap<>();
        StringJoiner result = new StringJoiner(",");
        for (String str : item) {
            if (Validators.isEmpty(str)) {
                log.error("Nameserver address cannot be empty!");
                throw new TLQClientException("Nameserver address cannot be empty!", null);
            }
            String[] split = str.split("//");
            if (split.length != 2) {
                log.error("Nameserver address format is incorrect. The format is [tcp:ip:port]!");
                throw new TLQClientException("Nameserver address format is incorrect. The format is [tcp:ip:port]!", null);
            }

            String tcp = split[0];
            String host = split[1];

            Pattern compile = Pattern.compile(tcpRegex);
            // matches() requires the whole scheme part to be tcp: in any letter case, so TCP:
            // passes but udp: or tcp fails.
            if (!compile.matcher(tcp).matches()) {
                log.error("Nameserver address format error, format: [tcp://ip:port] or [tcp://hostname:port]!");
                throw new TLQClientException("Nameserver address format error, format: [tcp://ip:port] or [tcp://hostname:port]!", null);
            }

            // Stripping brackets turns [fe80::1]:9876 into fe80::1:9876, and the last colon then
            // separates the port; an IPv6 host's own colons all come before it.
            host = host.replace("[", "").replace("]", "");
            int i = host.lastIndexOf(":");
            String ip = host.substring(0, i);
            String port = host.substring(i + 1);

            InetAddressValidator validator = InetAddressValidator.getInstance();
            //校验：ipv4、ipv6、域名
            if (!Validators.checkDns(ip) && !validator.isValid(ip)) {
                log.error("Nameserver address error, please check the address!");
                throw new TLQClientException("Nameserver address error, please check the address!", null);
            }
            Pattern pattern = Pattern.compile(portRegex);
            if (!pattern.matcher(port).matches()) {
                log.error("Nameserver address error, please check the port!");
                throw new TLQClientException("Nameserver address error, please check the port!", null);
            }

            // A link-local host must carry an interface name, so a blank netWork is rejected
            // first.
            if (ip.startsWith("fe80")) {
                if(UtilAll.isBlank(netWork)){
                    log.error("Please check the IPV 6 environment, the network interface cannot be obtained!");
                    throw new TLQClientException("Please check the IPV 6 environment, the network interface cannot be obtained!", null);
                }
                // For example, fe80::1 with netWork eth0 and port 9876 becomes fe80::1%eth0:9876;
                // other hosts keep their bracket-free host:port form.
                host = ip + "%" + netWork+":"+port;
          }
            //键为nameserver，数组依次为：协议类型、地址
            map.put(str, new String[]{tcp.substring(0,tcp.length()-1), host});
        }

        // Joins the stored hosts with commas; the scheme kept at index 0 is not used in the
        // result.
        map.values().stream()
                .filter(host -> host[1].length() > 0)
                .forEach(e -> result.add(e[1]));
        return result.toString();
    }
    /**
     * Prints the interface picked for a null client IP.
     */
    public static void main(String[] args) throws TLQClientException {
        String workCard = getWorkCard(null);
        System.out.println(workCard);
    }
        /**
         * Resolves clientIP, then walks the IPv6 addresses of every interface. With a blank
         * clientIP, it collects the names of interfaces not starting with lo that have an IPv6
         * address, and returns one at random. Otherwise it returns the first interface whose
         * address text contains the resolved address. It returns null when nothing matches, or
         * after printing the stack trace when resolution or interface listing throws.
         */
        public static String getWorkCard(String clientIP) throws TLQClientException {
        try {
            String clientIPv6 =  InetAddress.getByName(clientIP).getHostAddress();
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            Set<String> netWorkName= new HashSet<String>();
            while (interfaces.hasMoreElements()) {
                NetworkInterface ni = interfaces.nextElement();
                Enumeration<InetAddress> addresses = ni.getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress address = addresses.nextElement();
                    if (address instanceof Inet6Address) {
                        if(UtilAll.isBlank(clientIP) && !ni.getName().startsWith("lo")){
                            netWorkName.add(ni.getName());
                        }else if(address.getHostAddress().contains(clientIPv6)){
                            return ni.getName();
                        }
                    }

                }
            }
            // Guards random(), whose nextInt would throw on an empty set.
            if(!netWorkName.isEmpty()){
                return random(netWorkName);
            }
        } catch (SocketException | UnknownHostException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Copies the set to a list and picks an index in [0, size) from a Random seeded with the
     * current time; the set's iteration order decides which name each index maps to.
     */
    private  static  String random(Set<String> netWorkName){
        List<String> netWorkNameList = new ArrayList<>(netWorkName);
        Random random = new Random(System.currentTimeMillis());
        int pos = random.nextInt(netWorkName.size());
        return  netWorkNameList.get(pos);
    }
    public static String getProtocolType(String addressString) throws TLQClientException {
        if (Validators.isEmpty(addressString)) {
            log.error("Nameserver address cannot be empty!");
            throw new TLQClientException("Nameserver address cannot be empty!", null);
        }
        String[] item = addressString.split(",");
        return item[0].split("//")[0].substring(0,item[0].split("//")[0].length()-1);
    }
    public static String dnsToIPAddress(String addressString) throws TLQClientException {
        if (Validators.isEmpty(addressString)) {
            log.error("Nameserver address cannot be empty!");
            throw new TLQClientException("Nameserver address cannot be empty!", null);
        }
        StringJoiner result = new StringJoiner(",");
        String[] item = addressString.split(",");
        for (String str : item) {
            if (Validators.isEmpty(str)) {
                log.error("Nameserver address cannot be empty!");
                throw new TLQClientException("Nameserver address cannot be empty!", null);
            }
            String[] dnsAddr = str.split("//");
            if (dnsAddr[0] == null || dnsAddr.length != 2) {
                log.error("DNS address format error, format: [dns://hostname:port]!");
                throw new TLQClientException("DNS address format error, format: [dns://hostname:port]!", null);
            }
            String[] hostAndPort = dnsAddr[1].split(":");
            if (hostAndPort[1] == null || hostAndPort.length != 2) {
                log.error("DNS address format error, format: [dns://hostname:port]!");
                throw new TLQClientException("DNS address format error, format: [dns://hostname:port]!", null);
            }
            String host = hostAndPort[0];
            String port = hostAndPort[1];
            // localhost is allowed separately because dnsRegex requires at least one dot.
            if(!"localhost".equalsIgnoreCase(host) && !Pattern.compile(dnsRegex).matcher(host).matches()){
                log.error("DNS address format error!");
                throw new TLQClientException("DNS address format error!", null);
            }
            InetAddress inetAddress = null;
            try {
                inetAddress = InetAddress.getByName(host);
                if(inetAddress != null){
                    result.add(inetAddress.getHostAddress()+":"+port);
                }
            } catch (UnknownHostException e) {
                log.error("Unrecognized address!");
                throw new TLQClientException("Unrecognized address!", null);
            }
        }
        return result.toString();
    }

    /**
     * 校验客户端ip的合法性并获取网卡，
     * @param clientIP 客户端IP
     * @return null：正常（IPV4或IPV6通配符）;
     *         其他：网卡名称
     * @throws TLQClientException 地址格式错误
     */
    public static String checkClientIP(String clientIP) throws TLQClientException {
        if (UtilAll.isBlank(clientIP)) {
            return null;
        }
        InetAddressValidator validator = InetAddressValidator.getInstance();
        // Accepts IPv4 or IPv6 literal text only, so hostnames are rejected here.
        if(!validator.isValid(clientIP)){
            throw new TLQClientException(clientIP+"The address format is incorrect!",null);
        }
        // Only an IPv6 address with the fe80 prefix needs an interface name; getWorkCard can still
        // return null when no interface matches.
        if(validator.isValidInet6Address(clientIP) && clientIP.startsWith("fe80")){
            return NameServerAddressUtils.getWorkCard(clientIP);
        }
        return null;
    }
}
