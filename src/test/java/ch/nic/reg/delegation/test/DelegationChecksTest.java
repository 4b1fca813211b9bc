/*
 * Runs DelegationTest's six checks over the world and over zones whose nameservers differ from the
 * child, stay silent or serve no such zone, and calls the glue and count checks directly. Results
 * come in a fixed order: syntax, required glue, NS at child, NS at input, NS count and IP count.
 * The tests read them by index. One instance is also run on two zones in turn, to show that the
 * second run asks the second zone's child.
 */
package ch.nic.reg.delegation.test;

import static org.junit.Assert.assertEquals;

import ch.nic.reg.delegation.Nameserver;
import ch.nic.reg.delegation.Result;
import ch.nic.reg.delegation.World;
import ch.nic.reg.delegation.Zone;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xbill.DNS.Name;

@RunWith(RobolectricTestRunner.class)
public class DelegationChecksTest {

    @Before
    public void setUp() {
        World.useResolver();
    }

    @Test
    public void theWorldsDelegationPasses() throws Exception {
        List<Result> results = new DelegationTest().performTest(World.zone());

        assertEquals(Arrays.asList("DELEGATION:SYNTAX", "DELEGATION:REQUIRE-GLUE", "DELEGATION:NS-AT-CHILD",
                "DELEGATION:NS-AT-INPUT", "DELEGATION:NS-COUNT", "DELEGATION:IP-COUNT"), Checks.names(results));
        // Only the glue result is 1, naming both nameservers, because they lie inside test.
        // itself. The IP count reports two addresses.
        assertEquals(Arrays.asList(0, 1, 0, 0, 0, 0), Checks.severities(results));
        assertEquals(Arrays.asList("ns1.test", "ns2.test"), results.get(1).getParameters());
        assertEquals(Arrays.asList("2"), results.get(5).getParameters());
    }

    @Test
    public void nameserversThatDifferFromTheChild() throws Exception {
        Zone zone = new Zone(Name.fromString("test."));
        zone.addNameserver(World.nameserver("ns1.test", "127.0.0.3"));
        // ns3.test carries ns2.test's address.
        zone.addNameserver(World.nameserver("ns3.test", "127.0.0.4"));

        List<Result> results = new DelegationTest().performTest(zone);

        // The child lists ns2.test where the input has ns3.test, so each side reports the name the
        // other lacks, at 2.
        Checks.assertResult(2, "checkdelegation.delegation.missingNsAtChild.differ", results.get(2), "ns3.test");
        Checks.assertResult(2, "checkdelegation.delegation.missingNsAtInput.differ", results.get(3), "ns2.test");
        // both addresses count, though one is given under another name
        assertEquals(0, results.get(5).getSeverity());
    }

    @Test
    public void aChildThatDoesNotAnswerIsUnreachable() throws Exception {
        // With a single nameserver on SILENT, both child comparisons are unreachable and name the
        // zone's whole nameserver list. The counts warn at one nameserver and one address.
        Zone zone = new Zone(Name.fromString("test."));
        Nameserver silent = World.nameserver("ns1.test", World.SILENT);
        zone.addNameserver(silent);

        List<Result> results = new DelegationTest().performTest(zone);

        Checks.assertResult(3, "checkdelegation.server.unreachable", results.get(2), zone.getNameserver().toString());
        Checks.assertResult(3, "checkdelegation.server.unreachable", results.get(3), zone.getNameserver().toString());
        Checks.assertResult(2, "checkdelegation.delegation.ns_count.warning", results.get(4));
        Checks.assertResult(2, "checkdelegation.delegation.ip_count.warning", results.get(5), "1");
    }

    @Test
    public void oneCheckForTwoZonesAsksTheSecondChild() throws Exception {
        DelegationTest test = new DelegationTest();
        test.performTest(World.zone());
        // ns1.test serves no zone other.test.
        Zone other = new Zone(Name.fromString("other.test."));
        other.addNameserver(World.nameserver("ns1.test", "127.0.0.3"));

        // The same instance reports on the second zone alone. Its child returns no NS set, which
        // both comparisons report at 3.
        List<Result> results = test.performTest(other);

        String nameservers = other.getNameserver().toString();
        Checks.assertResult(3, "checkdelegation.delegation.no_ns_found_at_child", results.get(2), nameservers);
        Checks.assertResult(3, "checkdelegation.delegation.no_ns_found_at_child", results.get(3), nameservers);
    }

    @Test
    public void glueAndCountRules() throws Exception {
        DelegationTest test = new DelegationTest();
        Zone zone = new Zone(Name.fromString("example.ch."));

        // no nameserver, so no address: both counts are errors
        Checks.assertResult(3, "checkdelegation.delegation.ns_count.error", test.nsCount(zone));
        Checks.assertResult(3, "checkdelegation.delegation.ip_count.error", test.ipCount(zone));

        // ::1 lies outside example.ch., so no glue is needed.
        zone.addNameserver(World.nameserver("ns1.test", "::1"));
        Checks.assertResult(0, "checkdelegation.delegation.glue.ok", test.glueRequired(zone));
        // an IPv6 address alone doesn't count
        Checks.assertResult(3, "checkdelegation.delegation.ip_count.error", test.ipCount(zone));
        zone.addNameserver(World.nameserver("ns.example.ch", "192.0.2.1"));
        // ns.example.ch lies inside example.ch., so glue is needed and reported at 1 under its
        // name.
        Checks.assertResult(1, "checkdelegation.delegation.glue.info", test.glueRequired(zone), "ns.example.ch");
    }
}
