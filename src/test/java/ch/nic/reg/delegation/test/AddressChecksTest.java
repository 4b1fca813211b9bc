/*
 * Runs AddressTest against the world and against chosen addresses, checking each result's
 * severity, description and parameters. performTest returns four checks for each address: syntax,
 * private, recursive and TCP. Two nameservers with one address each therefore give eight results.
 * The single checks take a zone, a nameserver and one address, and name the pair as "name
 * (address)".
 */
package ch.nic.reg.delegation.test;

import static org.junit.Assert.assertEquals;

import ch.nic.reg.delegation.Nameserver;
import ch.nic.reg.delegation.Result;
import ch.nic.reg.delegation.World;
import ch.nic.reg.delegation.Zone;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AddressChecksTest {

    @Before
    public void setUp() {
        World.useResolver();
    }

    @Test
    public void theWorldsAddressesAnswerWithoutRecursion() throws Exception {
        List<Result> results = new AddressTest().performTest(World.zone());

        assertEquals(8, results.size());
        assertEquals(Arrays.asList("ADDRESS:SYNTAX", "ADDRESS:PRIVATE", "ADDRESS:RECURSIVE", "ADDRESS:TCP"),
                Checks.names(results.subList(0, 4)));
        // loopback addresses are private
        assertEquals(Arrays.asList(0, 3, 0, 0, 0, 3, 0, 0), Checks.severities(results));
        // The eighth result is the TCP check of ns2.test's address, the last of the second group
        // of four.
        Checks.assertResult(0, "checkdelegation.address.tcp.ok", results.get(7), "ns2.test (127.0.0.4)");
    }

    @Test
    public void aRecursiveServerAndOneThatDoesNotAnswer() throws Exception {
        Zone zone = World.zone();
        AddressTest test = new AddressTest();
        Nameserver ns = World.nameserver("ns1.test");

        Checks.assertResult(2, "checkdelegation.address.recursive.is_recursive",
                test.checkIpRecursive(zone, ns, InetAddress.getByName("127.0.0.1")), "ns1.test (127.0.0.1)");
        InetAddress silent = InetAddress.getByName(World.SILENT);
        // Nothing listens on SILENT, so the recursion check fails with 3 while the TCP check only
        // warns with 2.
        Checks.assertResult(3, "checkdelegation.server.unreachable", test.checkIpRecursive(zone, ns, silent),
                "ns1.test (127.0.0.5)");
        Checks.assertResult(2, "checkdelegation.address.tcp.unreachable", test.checkIpTCP(zone, ns, silent),
                "ns1.test (127.0.0.5)");
    }

    @Test
    public void privateMulticastAndIPv6Rules() throws Exception {
        Zone zone = World.zone();
        AddressTest test = new AddressTest();
        Nameserver ns = World.nameserver("ns1.test");

        Checks.assertResult(3, "checkdelegation.address.private.linklocal",
                test.checkIpPrivate(zone, ns, InetAddress.getByName("192.168.1.1")), "ns1.test (192.168.1.1)");
        Checks.assertResult(3, "checkdelegation.address.private.linklocal",
                test.checkIpPrivate(zone, ns, InetAddress.getByName("fe80::1")), "ns1.test (fe80:0:0:0:0:0:0:1)");
        Checks.assertResult(3, "checkdelegation.address.private.multicast",
                test.checkIpPrivate(zone, ns, InetAddress.getByName("224.0.0.1")), "ns1.test (224.0.0.1)");
        Checks.assertResult(0, "checkdelegation.address.private.ok",
                test.checkIpPrivate(zone, ns, InetAddress.getByName("192.0.2.1")), "ns1.test (192.0.2.1)");
        // TCP is tried on IPv4 alone
        Checks.assertResult(1, "checkdelegation.test.skiped",
                test.checkIpTCP(zone, ns, InetAddress.getByName("2001:db8::1")), "ns1.test (2001:db8:0:0:0:0:0:1)");
    }
}
