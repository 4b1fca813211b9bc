/*
 * Tests KeyPlan on a fixed plan file. It covers parsing of options, key sets and entries, and the
 * choice of active, next and last set for a given time. It also covers the derived expiry and
 * inception dates and the listing and effectivity periods of single keys. Times are kept in
 * milliseconds, and the sets lie far enough in the past that the no-argument lookups reach the end
 * of the plan. main is checked by capturing what it prints.
 */
package ch.nic.reg.delegation.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** On src/test/resources/keyplan.txt: four sets, period one day, TTL one hour, sig-ext 2. */
@RunWith(RobolectricTestRunner.class)
public class KeyPlanTest {
    private static final String FILE = "src/test/resources/keyplan.txt";
    /**
     * SET1 to SET4 are the four sets' times in milliseconds. DAY is the period of 86400 seconds
     * times 1000. SIG is sig-ext 2 times the TTL of 3600 seconds, which is 7200 seconds, so
     * 7200000.
     */
    private static final long SET1 = 1266410333000L, SET2 = 1266685364000L, SET3 = 1266964023000L,
            SET4 = 1267249603000L, DAY = 86400000L, SIG = 7200000L;

    private KeyPlan plan;

    @Before
    public void read() throws Exception {
        plan = new KeyPlan(FILE);
    }

    @Test
    public void readsOptionsSetsAndKeys() {
        assertEquals(86400, plan.getPeriod());
        assertEquals(3600, plan.getTtl());
        assertEquals(2, plan.getSig_ext());
        // The file states two generations beside the four sets.
        assertEquals(2, plan.getGenerations());
        assertEquals(4, plan.getAllKeySet().size());
        assertFalse(plan.isEmpty());

        KeySet second = plan.getAllKeySet().get(1);
        assertEquals(KeySet.NEW_DNSKEY, second.getType());
        assertEquals(KeySet.BOOTSTRAP, plan.getAllKeySet().get(0).getType());
        assertEquals(KeySet.ZSK_ROLLOVER, plan.getAllKeySet().get(2).getType());
        // toString gives the date and the set type letter, then each key as Z or K, P if only
        // published, S if SEP, the key tag and the algorithm name.
        assertEquals("20.02.2010 17:02:44 D [Z,P,1524,RSASHA1, Z,4695,RSASHA1, K,S,36671,RSASHA1]", second.toString());

        KeySetEntry published = second.getKeys().get(0);
        // The first key of the second set is a ZSK that is only published, not active.
        assertTrue(published.isZsk() && published.isOnlyPublished() && !published.isActiv());
        KeySetEntry sep = second.getKeys().get(2);
        assertTrue(sep.isKsk() && sep.isSep_key() && sep.isActiv());
        KeySetEntry ksk = plan.getAllKeySet().get(2).getKeys().get(2);
        // The third key of the third set is a KSK without the SEP flag, unlike the SEP KSK of the
        // second set.
        assertTrue(ksk.isKsk() && !ksk.isSep_key());
        assertEquals(5, ksk.getAlgorithm());
        assertEquals(3, ksk.getProtocol());
    }

    @Test
    public void activeNextAndLastSet() {
        // One millisecond before SET3, the second set is still the active one.
        assertEquals(SET2, plan.getActiveSet(new Date(SET3 - 1)).getDate().getTime());
        // a set dated exactly now is not active yet, and is the next one only just before
        assertEquals(SET1, plan.getActiveSet(new Date(SET2)).getDate().getTime());
        // At the time of the first set nothing is active yet, so the result is null.
        assertNull(plan.getActiveSet(new Date(SET1)));
        assertEquals(SET3, plan.getNextSet(new Date(SET2)).getDate().getTime());
        // Nothing follows the last set, so there is no next set.
        assertNull(plan.getNextSet(new Date(SET4)));
        assertEquals(SET4, plan.getLastSet().getDate().getTime());
        // every set of this plan is long past
        assertEquals(SET4, plan.getActiveSet().getDate().getTime());
        assertNull(plan.getNextSet());
    }

    @Test
    public void expiryAndInceptionDates() {
        // Expiry is one period after the last set plus SIG. The inception of a following plan is
        // SIG before that period ends, so the two dates are 2 SIG apart.
        assertEquals(SET4 + DAY + SIG, plan.getExpireDate().getTime());
        assertEquals(SET4 + DAY - SIG, plan.getFutureKeyPlanInceptionDate().getTime());
    }

    @Test
    public void listingAndEffectivityPeriods() {
        KeySetEntry zsk = new KeySetEntry(4695, 3, 5);
        // The ZSK 4695 is listed from the first set until the third set, and its effectivity ends
        // SIG later.
        assertPeriod(SET1, SET3, plan.getKeyListingPeriod(zsk));
        assertPeriod(SET1, SET3 + SIG, plan.getKeyEffectivityPeriod(zsk));

        // listed up to the last set: the period runs one period past it
        KeySetEntry last = new KeySetEntry(1524, 3, 5);
        assertPeriod(SET2, SET4 + DAY, plan.getKeyListingPeriod(last));
        assertPeriod(SET2, SET4 + DAY + SIG, plan.getKeyEffectivityPeriod(last));

        // another algorithm is another key, which the plan doesn't list
        assertNull(plan.getKeyListingPeriod(new KeySetEntry(4695, 3, 8)).getStartDate());
        // The period prints as start and end joined by a dash.
        assertEquals("20.02.2010 17:02:44 - 28.02.2010 05:46:43", plan.getKeyListingPeriod(last).toString());
    }

    @Test
    public void mainPrintsTheSetsTheRolloverAndTheLastSepKey() throws Exception {
        PrintStream stdout = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            KeyPlan.main(new String[] {FILE});
        } finally {
            System.setOut(stdout);
        }

        // Output entries 0 to 3 are the four sets. After them come a blank entry and the rollover
        // time, which is SET4 + DAY - SIG as getFutureKeyPlanInceptionDate gives. Then come
        // another blank entry, the last SEP key and its two periods, with the effectivity period
        // ending SIG later.
        String[] lines = out.toString().split("\n");
        assertEquals("17.02.2010 12:38:53 B [Z,4695,RSASHA1, K,S,36671,RSASHA1]", lines[0]);
        assertEquals("27.02.2010 05:46:43 D [Z,1524,RSASHA1, K,S,46399,RSASHA1]", lines[3]);
        assertEquals(Arrays.asList("",
                "Next rollover which need a new key plan: " + new Date(SET4 + DAY - SIG),
                "",
                "Last SEP key: 46399",
                "Estimated Listing Period: 23.02.2010 22:27:03 - 01.03.2010 05:46:43",
                "Estimated Effectivity Period: 23.02.2010 22:27:03 - 01.03.2010 07:46:43"),
                Arrays.asList(lines).subList(4, lines.length));
    }

    /**
     * Compares both ends as Dates, so the millisecond values must match exactly.
     */
    private static void assertPeriod(long start, long end, KeyPeriod period) {
        assertEquals(new Date(start), period.getStartDate());
        assertEquals(new Date(end), period.getEndDate());
    }
}
