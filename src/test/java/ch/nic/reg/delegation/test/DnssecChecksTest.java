/*
 * Runs DnssecTest's nine checks on the signed world and on zones altered to break them. The
 * altered zones have a DS that matches no key, keys that sign nothing or break the algorithm,
 * protocol and flag rules, an unreachable nameserver, or no signing at all. The checks read the
 * zone's DNSKEYs and DS records, so a zone is passed through World.signed first unless the test
 * sets them by hand. Results come in a fixed order and are read by index.
 */
package ch.nic.reg.delegation.test;

import static org.junit.Assert.assertEquals;

import ch.nic.reg.delegation.DNSKey;
import ch.nic.reg.delegation.Result;
import ch.nic.reg.delegation.World;
import ch.nic.reg.delegation.Zone;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xbill.DNS.DClass;
import org.xbill.DNS.DSRecord;
import org.xbill.DNS.Name;

@RunWith(RobolectricTestRunner.class)
public class DnssecChecksTest {

    @Before
    public void setUp() {
        World.useResolver();
    }

    @Test
    public void theSignedZonePasses() throws Exception {
        List<Result> results = new DnssecTest().performTest(World.signed(World.zone()));

        assertEquals(Arrays.asList("DNSSEC:STATE", "DNSSEC:KEY-ALGO", "DNSSEC:KEY-PROTO", "DNSSEC:KEY-FLAG",
                "DNSSEC:SIG-DNSKEY", "DNSSEC:SIG-SOA", "DNSSEC:DS-TO-KEY", "DNSSEC:DS-TO-SEP", "DNSSEC:DS-ALGO"),
                Checks.names(results));
        // All nine checks pass. Result 4 is the DNSKEY signature check, and result 7 names the
        // KSK's tag as the key the DS points at.
        assertEquals(Arrays.asList(0, 0, 0, 0, 0, 0, 0, 0, 0), Checks.severities(results));
        String ksk = Integer.toString(World.key(true).getFootprint());
        Checks.assertResult(0, "checkdelegation.dnssec.sig_dnskey.valid", results.get(4));
        Checks.assertResult(0, "checkdelegation.dnssec.ds_to_sep.found", results.get(7), ksk);
    }

    @Test
    public void aDSThatMatchesNoKey() throws Exception {
        Zone zone = World.signed(World.zone());
        DSRecord ds = zone.getDS().get(0);
        // the KSK's tag with another digest, and a SHA-256 DS alone
        zone.setDS(Arrays.asList(new DSRecord(zone.getName(), DClass.IN, 0, ds.getFootprint(), ds.getAlgorithm(),
                DSRecord.SHA256_DIGEST_ID, new byte[32])));

        // The replacement DS keeps the KSK's tag and algorithm but not its digest, so it matches
        // no key. That gives 4 for the key match and 2 for the SEP match. It also gives 2 for the
        // missing SHA-1 DS, since only digest type 2 remains.
        List<Result> results = new DnssecTest().performTest(zone);

        Checks.assertResult(4, "checkdelegation.dnssec.ds_to_key.missing", results.get(6));
        Checks.assertResult(2, "checkdelegation.dnssec.ds_to_sep.missing", results.get(7));
        Checks.assertResult(2, "checkdelegation.dnssec.ds_algo.missing_sha1", results.get(8));
    }

    @Test
    public void dsChecksOnAFreshInstanceKeepTheirOwnResult() throws Exception {
        Zone zone = World.signed(World.zone());
        String ksk = Integer.toString(World.key(true).getFootprint());

        // Each single check runs on a new instance with no performTest before it, and must still
        // name its own test and find the KSK.
        Result key = new DnssecTest().checkDsToDNSKEY(zone);
        assertEquals("DNSSEC:DS-TO-KEY", key.getTestname());
        Checks.assertResult(0, "checkdelegation.dnssec.ds_to_key.found", key, ksk);
        Result sep = new DnssecTest().checkDsToSep(zone);
        assertEquals("DNSSEC:DS-TO-SEP", sep.getTestname());
        Checks.assertResult(0, "checkdelegation.dnssec.ds_to_sep.found", sep, ksk);
    }

    @Test
    public void keysThatDoNotSignAndBreakTheRules() throws Exception {
        Zone zone = World.signed(World.zone());
        DnssecTest test = new DnssecTest();
        // another key signs nothing here
        byte[] bytes = World.key(false).getKey().clone();
        // Flipping the lowest bit of the last byte gives a key that signed nothing in the zone.
        // The DNSKEY and SOA signatures verify against neither key, and both checks fail with 3.
        bytes[bytes.length - 1] ^= 1;
        DNSKey other = new DNSKey(3, 256, 5, bytes);
        zone.setDNSKey(Arrays.asList(other));
        Checks.assertResult(3, "checkdelegation.dnssec.sig_dnskey.invalid", test.SigDNSKEY(zone));
        Checks.assertResult(3, "checkdelegation.dnssec.sig_soa.invalid", test.SigSOA(zone));

        // Protocol 2, flags 0 and algorithm 1 break all three rules at once. Each check names only
        // this key's tag, since the other key passes them.
        DNSKey md5 = new DNSKey(2, 0, 1, other.getKey());
        zone.setDNSKey(Arrays.asList(other, md5));
        String tag = Integer.toString(md5.getKeyID());
        Checks.assertResult(3, "checkdelegation.dnssec.algorithm.ismd5", test.checkAlgorithm(zone), tag);
        Checks.assertResult(3, "checkdelegation.dnssec.protocol.not_dnssec", test.checkProtocol(zone), tag);
        Checks.assertResult(3, "checkdelegation.dnssec.flag.not_zonekey", test.checkFlag(zone), tag);
    }

    @Test
    public void keysOfAnEarlierZoneDoNotStandForAnUnreachableOne() throws Exception {
        DnssecTest test = new DnssecTest();
        // The first run goes over the signed zone. The second zone's only nameserver is silent, so
        // the check returns a single unreachable result instead of working on the earlier zone's
        // keys.
        test.performTest(World.signed(World.zone()));
        Zone zone = new Zone(Name.fromString("other.test."));
        zone.addNameserver(World.nameserver("ns1.test", World.SILENT));

        List<Result> results = test.performTest(zone);

        assertEquals(1, results.size());
        Checks.assertResult(3, "checkdelegation.server.unreachable", results.get(0), zone.getNameserver().toString());
    }

    @Test
    public void anUnsignedZoneIsDisabled() throws Exception {
        // alias.test. as served by ns1.test is not signed, so only the state result comes back, at
        // 1.
        Zone zone = new Zone(Name.fromString("alias.test."));
        zone.addNameserver(World.nameserver("ns1.test", "127.0.0.3"));

        List<Result> results = new DnssecTest().performTest(zone);

        assertEquals(1, results.size());
        Checks.assertResult(1, "checkdelegation.dnssec.state.disabled", results.get(0));
    }
}
