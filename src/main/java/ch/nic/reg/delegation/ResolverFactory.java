/*
 * Builds dnsjava resolvers from process-wide static settings: timeout, retry count, a source-port
 * range and an optional comma-separated list of default servers. Every factory method wraps one
 * SimpleResolver per target in an ExtendedResolver, bound either to a port from getSrcPort or to a
 * given port. Each fails with CheckDelegationException when a host cannot be resolved or no
 * resolver results. Settings changed through the setters apply only to resolvers built afterwards.
 */
package ch.nic.reg.delegation;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import org.xbill.DNS.ExtendedResolver;
import org.xbill.DNS.Resolver;
import org.xbill.DNS.SimpleResolver;

public final class ResolverFactory {
    /**
     * These settings are shared by all threads and callers. The timeout goes to each
     * SimpleResolver, and the retry count to the ExtendedResolver.
     */
    private static int timeout = 2;
    private static int retries = 2;
    /**
     * Both are zero by default, which getSrcPort turns into port 0 so the operating system picks
     * the local port.
     */
    private static int srcPort_start = 0;
    private static int srcPort_stop = 0;
    private static String stdResolver = "";
    
    public static void setTimout(int _timeout) {
        timeout = _timeout;
    }
    
    public static int getTimout() {
        return timeout;
    }
    
    public static void setRetries(int _retries) {
        retries = _retries;
    }
    
    public static int getRetries() {
        return retries;
    }
    
    /**
     * Accepts "start-stop" or a single port: "1024-2048" sets 1024 and 2048, and "5353" sets both
     * to 5353. Null leaves the range as it was, and non-numeric text throws NumberFormatException.
     */
    public static void setSrcPort(String portrange) {
        if (portrange != null) {
            if (portrange.contains("-")) {
                srcPort_start = Integer.parseInt(portrange.split("-")[0]);
                srcPort_stop = Integer.parseInt(portrange.split("-")[1]);
            } else {
                srcPort_start = Integer.parseInt(portrange);
                srcPort_stop = srcPort_start;
            }
        }
    }
    
    public static int getSrcPort() {
        // Picks a port uniformly within the inclusive range, drawn fresh on each call. For
        // 1024-2048 the range is 1025, and nextInt(1025)+1024 yields 1024 to 2048. The default 0-0
        // gives range 1 and thus 0, and a reversed range also gives 0.
        int srcPort_range = srcPort_stop - srcPort_start + 1;
        if (srcPort_range > 0) {
            SecureRandom prng = new SecureRandom();
            return prng.nextInt(srcPort_range) + srcPort_start;
        } else if (srcPort_start == srcPort_stop) {
            return srcPort_start;
        }
        return 0;
    }
    
    public static String getStdResolver() {
        return stdResolver;
    }
    
    public static void setStdResolver(String resolver) {
        stdResolver = resolver;
    }

    private ResolverFactory() {
    }

    public static Resolver getDefaultResolver() throws CheckDelegationException {
        Resolver[] resolvers;
        // An empty setting gives one resolver using the library's default server. Otherwise there
        // is one resolver per comma-separated entry, so "a,b" gives two.
        if (stdResolver.length() > 0) {
            resolvers = new Resolver[stdResolver.split(",").length];
        } else {
            resolvers = new Resolver[1];
        }
        ExtendedResolver exres;
        try {
            if (stdResolver.length() > 0) {
                int i = 0;
                for (String hostname : stdResolver.split(",")) {
                    SimpleResolver res = new SimpleResolver(hostname);
                    res.setTimeout(timeout);
                    // Each server gets its own randomly drawn source port.
                    InetSocketAddress local_addr = new InetSocketAddress(
                                    getSrcPort());
                    res.setLocalAddress(local_addr);
                    resolvers[i] = res;
                    i += 1;
                }
            } else {
                SimpleResolver res = new SimpleResolver();
                res.setTimeout(timeout);
                InetSocketAddress local_addr = new InetSocketAddress(
                                getSrcPort());
                res.setLocalAddress(local_addr);
                resolvers[0] = res;
            }
            exres = new ExtendedResolver(resolvers);
            exres.setRetries(retries);
            // Load balancing spreads queries across the configured servers instead of always
            // starting with the first.
            exres.setLoadBalance(true);
        } catch (UnknownHostException e) {
            throw new CheckDelegationException(e);
        }
        
        if (exres.getResolvers().length < 1) {
            // This exception carries no wrapped cause.
            throw new CheckDelegationException();
        }

        return exres;
    }

    public static Resolver getResolverByNamserver(
                    List<Nameserver> nameserver) throws CheckDelegationException {
        // The first pass sizes the array by total address count, so two servers with 2 and 1
        // addresses give 3 resolvers, one per address. With no addresses at all, the call ends in
        // CheckDelegationException.
        int i = 0;
        for (Nameserver ns : nameserver) {
            i += ns.getAdresses().size();
        }
        Resolver[] resolvers = new Resolver[i];
        ExtendedResolver exres;
        try {
            int n = 0;
            for (Nameserver ns : nameserver) {
                for (InetAddress addr : ns.getAdresses()) {
                    SimpleResolver res = new SimpleResolver(
                                    addr.getHostAddress());
                    res.setTimeout(timeout);
                    InetSocketAddress local_addr = new InetSocketAddress(
                                    getSrcPort());
                    res.setLocalAddress(local_addr);
                    resolvers[n] = res;
                    n += 1;
                }
            }
            exres = new ExtendedResolver(resolvers);
            exres.setRetries(getRetries());
            exres.setLoadBalance(true);
        } catch (UnknownHostException e) {
            throw new CheckDelegationException(e);
        } catch (IllegalArgumentException e) {
            throw new CheckDelegationException(e);
        }
        
        if (exres.getResolvers().length < 1) {
            throw new CheckDelegationException();
        }

        return exres;
    }
    
    public static Resolver getResolverByNamserver(Nameserver ns) throws CheckDelegationException {
        // Known addresses are used directly, all bound to one shared source port. Otherwise the
        // host name itself is resolved to reach the server.
        if (ns.getAdresses().size() > 0) {
            return getResolverByAddress(ns.getAdresses(), getSrcPort(), getRetries());
        }
        return getResolverByNamserver(ns.getNameAsString());
    }

    public static Resolver getResolverByNamserver(String hostname) throws CheckDelegationException {
        Resolver[] resolvers = new Resolver[1];
        // Names ending in "localhost." lose their trailing dot, so "localhost." becomes
        // "localhost"; other names keep theirs.
        if (hostname.endsWith("localhost.")) {
            hostname = hostname.substring(0, hostname.length()-1);
        }
        ExtendedResolver exres;
        
        try {
            // The host name is resolved here, and an unknown name becomes
            // CheckDelegationException. This path sets no load balancing.
            SimpleResolver res = new SimpleResolver(hostname);
            res.setTimeout(timeout);
            InetSocketAddress local_addr = new InetSocketAddress(getSrcPort());
            res.setLocalAddress(local_addr);
            resolvers[0] = res;
            exres = new ExtendedResolver(resolvers);
            exres.setRetries(retries);
        } catch (UnknownHostException e) {
            throw new CheckDelegationException(e);
        }
        
        if (exres.getResolvers().length < 1) {
            throw new CheckDelegationException();
        }

        return exres;
    }
    
    public static Resolver getResolverByAddress(List<InetAddress> addrs, int port, int tries) throws CheckDelegationException {
         Resolver[] resolvers = new Resolver[addrs.size()];
        ExtendedResolver exres;
        try {
            int i = 0;
            for (InetAddress addr : addrs) {
                SimpleResolver res = new SimpleResolver(addr.getHostAddress());
                res.setTimeout(timeout);
                // Unlike the other builders, every resolver here binds the same given port.
                InetSocketAddress local_addr = new InetSocketAddress(port);
                res.setLocalAddress(local_addr);
                resolvers[i++] = res;
            }
            exres = new ExtendedResolver(resolvers);
            exres.setRetries(tries);
        } catch (UnknownHostException e) {
            throw new CheckDelegationException(e);
        } catch (IllegalArgumentException e) {
            throw new CheckDelegationException(e);
        }
        
        if (exres.getResolvers().length < 1) {
            throw new CheckDelegationException();
        }

        return exres;
    }
    
    public static Resolver getResolverByAddress(InetAddress addr, int port, int tries) throws CheckDelegationException {
        List<InetAddress> addrs = new ArrayList<InetAddress>();
        addrs.add(addr);
        return getResolverByAddress(addrs, port, tries);
}
    
    public static Resolver getResolverByAddress(InetAddress addr, int port) throws CheckDelegationException {
            return getResolverByAddress(addr, port, retries);
    }
    
    public static Resolver getResolverByAddress(InetAddress addr) throws CheckDelegationException {
            // Draws one source port for all resolvers and uses the configured retry count.
            return getResolverByAddress(addr, getSrcPort(), retries);
    }
    
    public static boolean isAddressUsable(InetAddress address) {
        // Only 4-byte addresses count as usable, so any IPv4 address passes and any 16-byte IPv6
        // address is rejected.
        if (address.getAddress().length > 4) {
            return false;
        }
        return true;
    }
}
