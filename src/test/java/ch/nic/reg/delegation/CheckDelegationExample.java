/*
 * Runs a whole delegation check against a zone named by system properties and prints the results
 * grouped by category. It sets the standard resolver first, then builds the zone's nameservers
 * from the -Dnameservers list. It asks those nameservers for the DNSKEYs and the parent for the DS
 * records before testZone runs. The key plan is attached only when -Dkeyplan is given.
 */
package ch.nic.reg.delegation;

import ch.nic.reg.delegation.utils.KeyPlan;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The library's example: checks one zone and prints each category with its results. It runs
 * under Robolectric, the host of this Android code, and only when named:
 * mvn test -Dtest=CheckDelegationExample -Dzone=test. \
 *     -Dnameservers=ns1.test/127.0.0.3,ns2.test/127.0.0.4 -Dkeyplan=world/run/keyplan.txt
 * A nameserver is name/address[/address...]; -Dresolver gives the resolvers (default 127.0.0.1).
 */
@RunWith(RobolectricTestRunner.class)
public class CheckDelegationExample {

    @Test
    public void checkZone() throws Exception {
        // This is set first so that every lookup below goes to it.
        ResolverFactory.setStdResolver(System.getProperty("resolver", "127.0.0.1"));

        CheckDelegation check = new CheckDelegation(System.getProperty("zone"));
        Zone zone = check.getZone();
        for (String server : System.getProperty("nameservers").split(",")) {
            String[] parts = server.split("/");
            Nameserver ns = new Nameserver(parts[0]);
            for (int i = 1; i < parts.length; i++) {
                ns.addAddress(parts[i]);
            }
            zone.addNameserver(ns);
        }
        // the keys from the zone's own nameservers, the DS from the parent
        zone.setDNSKey(zone.getDNSKeyByResolver(ResolverFactory.getResolverByNamserver(zone.getNameserver())));
        zone.setDS(zone.getDSByResolver());
        if (System.getProperty("keyplan") != null) {
            zone.setKeyPlan(new KeyPlan(System.getProperty("keyplan")));
        }

        // Categories print in enum order and skip any the check left out of the map, such as
        // Keyplan when no plan is attached.
        Map<Enum<TestCategory>, List<Result>> results = check.testZone();
        for (TestCategory category : TestCategory.values()) {
            if (results.containsKey(category)) {
                System.out.println(category);
                for (Result result : results.get(category)) {
                    System.out.println("  " + result);
                }
            }
        }
    }
}
