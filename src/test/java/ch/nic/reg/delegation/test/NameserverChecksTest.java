/*
 * Runs NameserverTest's checks against zones built on World and asserts each Result by position,
 * severity and message key. performTest yields five results per nameserver, in the order SYNTAX,
 * HOST-IN-DNS, HOST-NOT-CNAME, IP-AT-NS, IP-AT-INPUT, so check k of nameserver n sits at index
 * 5n+k. Severity 0 marks a pass, while 2 and 3 appear for the failures asserted here.
 * checkHostSyntax can also be called on its own with a zone and one nameserver.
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
public class NameserverChecksTest {

    @Before
    public void setUp() {
        // Runs before every test, so each one resolves through World's resolver.
        World.useResolver();
    }

    @Test
    public void theWorldsNameserversPass() throws Exception {
        List<Result> results = new NameserverTest().performTest(World.zone());

        // Ten results mean two nameservers in World.zone(). Indices 5 to 9 belong to the second
        // one, and the last of them has ns2.test as its only parameter.
        assertEquals(10, results.size());
        assertEquals(Arrays.asList("NAMESERVER:SYNTAX", "NAMESERVER:HOST-IN-DNS", "NAMESERVER:HOST-NOT-CNAME",
                "NAMESERVER:IP-AT-NS", "NAMESERVER:IP-AT-INPUT"), Checks.names(results.subList(5, 10)));
        assertEquals(Arrays.asList(0, 0, 0, 0, 0, 0, 0, 0, 0, 0), Checks.severities(results));
        assertEquals(Arrays.asList("ns2.test"), results.get(9).getParameters());
    }

    @Test
    public void aCnameAndAddressesThatDiffer() throws Exception {
        Zone zone = new Zone(Name.fromString("test."));
        zone.addNameserver(World.nameserver("alias.test", "127.0.0.3"));
        zone.addNameserver(World.nameserver("ns1.test", "127.0.0.4"));
        // outside the zone: asked through the world's resolver
        zone.addNameserver(World.nameserver("ns2.test.invalid", "127.0.0.4"));

        List<Result> results = new NameserverTest().performTest(zone);

        // Index 2 is check 2 (HOST-NOT-CNAME) of nameserver 0. ns1.test is nameserver 1, so its
        // IP-AT-NS and IP-AT-INPUT land at 5+3=8 and 5+4=9. The checks 1, 2 and 3 of
        // ns2.test.invalid land at 11, 12 and 13.
        Checks.assertResult(3, "checkdelegation.nameserver.host_not_cname.is_cname", results.get(2), "alias.test");
        Checks.assertResult(2, "checkdelegation.nameserver.missingIpAtNs.differ", results.get(8), "ns1.test",
                "127.0.0.4");
        Checks.assertResult(2, "checkdelegation.nameserver.missingIpAtInput.differ", results.get(9), "ns1.test",
                "127.0.0.3");
        Checks.assertResult(3, "checkdelegation.nameserver.host_in_dns.not_found", results.get(11),
                "ns2.test.invalid");
        Checks.assertResult(3, "checkdelegation.nameserver.host_not_cname.no_response", results.get(12),
                "ns2.test.invalid");
        Checks.assertResult(3, "checkdelegation.nameserver.no_address_found", results.get(13), "ns2.test.invalid");
    }

    @Test
    public void aNameserverThatDoesNotAnswerIsUnreachable() throws Exception {
        Zone zone = new Zone(Name.fromString("test."));
        zone.addNameserver(World.nameserver("ns1.test", World.SILENT));

        List<Result> results = new NameserverTest().performTest(zone);

        // Indices 1 to 4 are every check after SYNTAX, and each reports the host as unreachable
        // with severity 3.
        for (Result result : results.subList(1, 5)) {
            Checks.assertResult(3, "checkdelegation.server.unreachable", result, "ns1.test");
        }
    }

    @Test
    public void hostSyntaxRules() throws Exception {
        NameserverTest test = new NameserverTest();
        Zone zone = World.zone();

        // A rejected label gives severity 3, with the host and the offending label as parameters.
        // A label may begin with a digit, since 1-ns.test passes.
        Checks.assertResult(3, "checkdelegation.nameserver.syntax.label_not_start_with_letter_or_digit",
                test.checkHostSyntax(zone, World.nameserver("-ns.test")), "-ns.test", "-ns");
        Checks.assertResult(3, "checkdelegation.nameserver.syntax.label_not_end_with_letter_or_digit",
                test.checkHostSyntax(zone, World.nameserver("ns-.test")), "ns-.test", "ns-");
        Checks.assertResult(3, "checkdelegation.nameserver.syntax.label_contains_illegal_char",
                test.checkHostSyntax(zone, World.nameserver("n_s.test")), "n_s.test", "n_s");
        Checks.assertResult(0, "checkdelegation.nameserver.syntax.ok",
                test.checkHostSyntax(zone, World.nameserver("1-ns.test")), "1-ns.test");
    }
}
