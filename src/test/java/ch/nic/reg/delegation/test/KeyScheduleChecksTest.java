/*
 * Runs KeyScheduleTest on the world's key plan and on plans built in memory. It checks key status,
 * plan timing, signatures by the plan's keys, and the SEP key's DS at the parent and at ITAR.
 * setUp reads the tags of the world's KSK and ZSK as text, because plans and parameters name keys
 * by tag. A plan here is one option line with a four-day period plus one key set line: a start
 * time in seconds, D, then tag:algorithm:letters entries. Results come in a fixed order and are
 * read by index.
 */
package ch.nic.reg.delegation.test;

import static org.junit.Assert.assertEquals;

import ch.nic.reg.delegation.Result;
import ch.nic.reg.delegation.World;
import ch.nic.reg.delegation.Zone;
import ch.nic.reg.delegation.utils.KeyPlan;
import ch.nic.reg.delegation.utils.KeySetEntry;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xbill.DNS.Name;

@RunWith(RobolectricTestRunner.class)
public class KeyScheduleChecksTest {
    /**
     * Seconds in a day, in the same unit as now().
     */
    private static final long DAY = 86400;

    private String ksk;
    private String zsk;

    @Before
    public void setUp() throws Exception {
        World.useResolver();
        ksk = Integer.toString(World.key(true).getFootprint());
        zsk = Integer.toString(World.key(false).getFootprint());
    }

    @Test
    public void theWorldsKeyPlanPasses() throws Exception {
        List<Result> results = new KeyScheduleTest().performTest(World.signed(World.zone()));

        // There are two SIG-DNSKEY results, one for each key in the set. The first SIG-DNSKEY and
        // the SIG-SOA result name the ZSK, and SEP-TO-DS names the KSK.
        assertEquals(Arrays.asList("KEYPLAN:STATUS", "KEYPLAN:TIMING", "KEYPLAN:SIG-DNSKEY", "KEYPLAN:SIG-DNSKEY",
                "KEYPLAN:SIG-SOA", "KEYPLAN:SEP-TO-DS", "KEYPLAN:SEP-TO-ITAR"), Checks.names(results));
        assertEquals(Arrays.asList(0, 0, 0, 0, 0, 0, 0), Checks.severities(results));
        Checks.assertResult(0, "checkdelegation.keyplan.sig-dnskey.valid", results.get(2), zsk);
        Checks.assertResult(0, "checkdelegation.keyplan.sig-soa.valid", results.get(4), zsk);
        Checks.assertResult(0, "checkdelegation.keyplan.sep-to-ds.found", results.get(5), ksk);
        assertEquals("checkdelegation.keyplan.timing.next-event", results.get(1).getDescription());
    }

    @Test
    public void keysThatThePlanAndTheZoneDoNotShare() throws Exception {
        Zone zone = World.signed(World.zone());
        // the ZSK is only published, the KSK missing, and key 1 isn't in the zone
        zone.setKeyPlan(plan(now() - DAY + " D " + zsk + ":5:Z:P 1:5:K:S"));

        List<Result> results = new KeyScheduleTest().performTest(zone);

        // The zone's KSK has no plan entry, so the status fails with 3 under its tag. The ZSK is
        // reported inactive at 0. Key 1 is in the plan but not in the DNS, so it fails with 3, and
        // its DS is missing at the parent and at ITAR, both at 4.
        Checks.assertResult(3, "checkdelegation.keyplan.status.key-not-in-schedule", results.get(0), ksk);
        Checks.assertResult(0, "checkdelegation.keyplan.sig-dnskey.key-inactive", results.get(2), zsk);
        Checks.assertResult(3, "checkdelegation.keyplan.sig-dnskey.key-not-in-dns", results.get(3), "1");
        Checks.assertResult(4, "checkdelegation.keyplan.sep-to-ds.missing", results.get(5), "1");
        assertEquals(4, results.get(6).getSeverity());
        assertEquals("checkdelegation.keyplan.sep-to-itar.missing", results.get(6).getDescription());
    }

    @Test
    public void keysOfAnEarlierZoneDoNotStandForAnUnreachableOne() throws Exception {
        KeyScheduleTest test = new KeyScheduleTest();
        Zone zone = World.signed(World.zone());
        // The first run goes over the signed zone. For the second zone, whose only nameserver is
        // silent, the status is unreachable and the DS check reports at 1 that there is no DS at
        // the parent for the KSK.
        test.performTest(zone);
        Zone other = new Zone(Name.fromString("other.test."));
        other.addNameserver(World.nameserver("ns1.test", World.SILENT));
        other.setKeyPlan(zone.getKeyPlan());

        List<Result> results = test.performTest(other);

        Checks.assertResult(3, "checkdelegation.server.unreachable", results.get(0), other.getNameserver().toString());
        Checks.assertResult(1, "checkdelegation.keyplan.sep-to-ds.no-ds-at-parent", results.get(5), ksk);
    }

    @Test
    public void aPlanWithoutAnActiveSet() throws Exception {
        Zone zone = World.signed(World.zone());
        // The only set starts a day from now, so no set is active. The status fails with 3 and
        // only two results come back.
        zone.setKeyPlan(plan(now() + DAY + " D " + zsk + ":5:Z " + ksk + ":5:K:S"));

        List<Result> results = new KeyScheduleTest().performTest(zone);

        assertEquals(2, results.size());
        Checks.assertResult(3, "checkdelegation.keyplan.status.active-key-set-not-found", results.get(0));
    }

    @Test
    public void timingWarnsTwentyDaysAndFailsFiveDaysBeforeThePlanExpires() throws Exception {
        Zone zone = World.zone();
        KeyScheduleTest test = new KeyScheduleTest();

        // expires one period (here 4 days) and two hours after the last set
        zone.setKeyPlan(plan(now() - DAY + " D " + ksk + ":5:K:S"));
        assertEquals(3, test.getKeyTiming(zone).getSeverity());
        zone.setKeyPlan(plan(now() + 2 * DAY + " D " + ksk + ":5:K:S"));
        assertEquals(2, test.getKeyTiming(zone).getSeverity());
        zone.setKeyPlan(plan(now() + 17 * DAY + " D " + ksk + ":5:K:S"));
        Result result = test.getKeyTiming(zone);
        assertEquals(0, result.getSeverity());
        assertEquals("checkdelegation.keyplan.timing.next-event", result.getDescription());
    }

    @Test
    public void theSepKeyOfATopLevelZoneAtItar() throws Exception {
        // The entry takes the KSK's tag with protocol 3 and algorithm 5, and is marked both KSK
        // and SEP.
        KeySetEntry key = new KeySetEntry(World.key(true).getFootprint(), 3, 5);
        key.setKsk(true);
        key.setSep_key(true);
        KeyScheduleTest test = new KeyScheduleTest();

        // For test. the key is found at ITAR. For ch. it is not, and the result warns at 2.
        assertEquals("checkdelegation.keyplan.sep-to-itar.found", test.checkSepToITAR(World.zone(), key).getDescription());
        Result absent = test.checkSepToITAR(new Zone(Name.fromString("ch.")), key);
        assertEquals(2, absent.getSeverity());
        assertEquals("checkdelegation.keyplan.sep-to-itar.no-ds-at-itar", absent.getDescription());
    }

    @Test
    public void theSepToDsCheckOnAFreshInstanceKeepsItsOwnResult() throws Exception {
        // Tag 1 belongs to none of the world's keys.
        KeySetEntry unknown = new KeySetEntry(1, 3, 5);
        unknown.setKsk(true);
        unknown.setSep_key(true);

        // the key cache is empty, so the check fetches the keys first
        Result result = new KeyScheduleTest().checkSepToDs(World.signed(World.zone()), unknown);

        assertEquals("KEYPLAN:SEP-TO-DS", result.getTestname());
        Checks.assertResult(4, "checkdelegation.keyplan.sep-to-ds.missing", result, "1");
    }

    /**
     * Unix time in seconds, the unit the key set lines start with.
     */
    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static KeyPlan plan(String set) throws Exception {
        // The option line sets a period of 345600 seconds, four days, with the key set line after
        // it. The text is turned into ASCII bytes for KeyPlan's stream constructor.
        String plan = "# OPTIONS --period=345600 --ttl=3600 --sig-ext=2\n" + set + "\n";
        return new KeyPlan(new ByteArrayInputStream(plan.getBytes("US-ASCII")));
    }
}
