/*
 * Builds the fixtures the tests share over the local DNS world. It points lookups at the world's
 * resolver and makes nameservers and the test. zone with its two nameservers. It signs a zone by
 * fetching its keys and DS records and loading the key plan, and it finds the KSK or ZSK among the
 * key files. Files are looked up under the world.dir property, world/run by default.
 */
package ch.nic.reg.delegation;

import ch.nic.reg.delegation.utils.KeyPlan;

import java.io.File;
import java.io.IOException;

import org.xbill.DNS.DNSKEYRecord;
import org.xbill.DNS.Master;
import org.xbill.DNS.Name;

/**
 * The local DNS world that world/start.sh runs, as the tests see it: test. served by ns1.test
 * (127.0.0.3) and ns2.test (127.0.0.4), delegated from the root at 127.0.0.2, the resolver at
 * 127.0.0.1, and the files it writes into world/run.
 */
public final class World {
    /** An address on which nothing listens. */
    public static final String SILENT = "127.0.0.5";

    private World() {
    }

    /** Every check asks the world's resolver, never the machine's. */
    public static void useResolver() {
        ResolverFactory.setStdResolver("127.0.0.1");
    }

    public static File file(String name) {
        // When world.dir is unset, the path is relative to the working directory.
        return new File(System.getProperty("world.dir", "world/run"), name);
    }

    public static Nameserver nameserver(String name, String... addresses) throws CheckDelegationException {
        Nameserver ns = new Nameserver(name);
        // Addresses are added in the order given, duplicates included, and with no addresses the
        // nameserver has none.
        for (String address : addresses) {
            ns.addAddress(address);
        }
        return ns;
    }

    /** test. with its nameservers, as a caller gives them. */
    public static Zone zone() throws Exception {
        return withNameservers(new Zone(Name.fromString("test.")));
    }

    public static Zone withNameservers(Zone zone) throws CheckDelegationException {
        zone.addNameserver(nameserver("ns1.test", "127.0.0.3"));
        zone.addNameserver(nameserver("ns2.test", "127.0.0.4"));
        return zone;
    }

    /** Adds the keys from the zone's nameservers, the DS from the parent and the world's key plan. */
    public static Zone signed(Zone zone) throws Exception {
        // The keys are asked of resolvers built on the zone's nameservers, so those must already
        // be added, for example through withNameservers.
        zone.setDNSKey(zone.getDNSKeyByResolver(ResolverFactory.getResolverByNamserver(zone.getNameserver())));
        zone.setDS(zone.getDSByResolver());
        zone.setKeyPlan(new KeyPlan(file("keyplan.txt").getPath()));
        return zone;
    }

    /** The key of test. that dnssec-keygen wrote, the KSK or the ZSK. */
    public static DNSKEYRecord key(boolean ksk) throws IOException {
        // Only files named Ktest.*.key are read, and only the first record of each. The first key
        // whose SEP bit matches ksk is returned, in listFiles order.
        for (File file : new File(System.getProperty("world.dir", "world/run")).listFiles()) {
            if (file.getName().startsWith("Ktest.") && file.getName().endsWith(".key")) {
                DNSKEYRecord key = (DNSKEYRecord) new Master(file.getPath(), null, 0).nextRecord();
                // A key with the SEP bit set counts as the KSK, and any other as the ZSK.
                if (((key.getFlags() & DNSKEYRecord.Flags.SEP_KEY) != 0) == ksk) {
                    return key;
                }
            }
        }
        throw new IOException("no key of test. in world/run");
    }
}
