/*
 * Runs SOATest against World's zone and against zones built from its nameservers, asserting the
 * check names, severities and message keys of the Results. When no nameserver yields an SOA, only
 * the GET-SOA result comes back. One SOATest may serve several zones in turn.
 */
package ch.nic.reg.delegation.test;

import static org.junit.Assert.assertEquals;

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
public class SOAChecksTest {

    @Before
    public void setUp() {
        World.useResolver();
    }

    @Test
    public void everyNameserverGivesTheSameSoa() throws Exception {
        List<Result> results = new SOATest().performTest(World.zone());

        // A passing zone gives the four checks in this order, and RNAME reports the responsible
        // mailbox in address form.
        assertEquals(Arrays.asList("SOA:GET-SOA", "SOA:CONSISTENCY", "SOA:ONE-SOA", "SOA:RNAME"),
                Checks.names(results));
        assertEquals(Arrays.asList(0, 0, 0, 0), Checks.severities(results));
        Checks.assertResult(0, "checkdelegation.soa.rname.ok", results.get(3), "hostmaster@nic.test");
    }

    @Test
    public void aResolverIsNoAuthorityAndASilentAddressIsUnreachable() throws Exception {
        Zone zone = new Zone(Name.fromString("test."));
        zone.addNameserver(World.nameserver("ns1.test", "127.0.0.1"));
        zone.addNameserver(World.nameserver("ns2.test", World.SILENT));

        List<Result> results = new SOATest().performTest(zone);

        // nothing stored: the other checks don't run
        assertEquals(1, results.size());
        Checks.assertResult(3, "checkdelegation.server.unreachable", results.get(0), "ns1.test (127.0.0.1)",
                "ns2.test (127.0.0.5)");
    }

    @Test
    public void answersOfAnEarlierZoneDoNotStandForAnUnreachableOne() throws Exception {
        SOATest test = new SOATest();
        // The same instance first checks the working zone. The single result for the silent zone
        // shows that nothing from that earlier run is reused.
        test.performTest(World.zone());
        Zone zone = new Zone(Name.fromString("other.test."));
        zone.addNameserver(World.nameserver("ns2.test", World.SILENT));

        assertEquals(1, test.performTest(zone).size());
    }

    @Test
    public void anAuthorityBesideAResolver() throws Exception {
        Zone zone = new Zone(Name.fromString("test."));
        zone.addNameserver(World.nameserver("ns1.test", "127.0.0.3"));
        zone.addNameserver(World.nameserver("ns2.test", "127.0.0.1"));

        List<Result> results = new SOATest().performTest(zone);

        // The server without the authoritative flag fails GET-SOA at severity 3, yet the remaining
        // three checks pass on the answer from ns1.test.
        Checks.assertResult(3, "checkdelegation.soa.getsoa.no_aa", results.get(0), "ns2.test (127.0.0.1)");
        assertEquals(Arrays.asList(0, 0, 0), Checks.severities(results.subList(1, 4)));
    }
}
