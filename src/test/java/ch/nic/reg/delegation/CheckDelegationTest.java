/*
 * Runs the full check on test. in the local world and compares which categories come back: once
 * signed with the world's key plan, and once with no plan or an empty one. setUp points every
 * lookup at the world's resolver.
 */
package ch.nic.reg.delegation;

import static org.junit.Assert.assertEquals;

import ch.nic.reg.delegation.utils.KeyPlan;

import java.io.ByteArrayInputStream;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CheckDelegationTest {

    @Before
    public void setUp() {
        World.useResolver();
    }

    @Test
    public void allCategoriesRunOnTheSignedZoneWithItsKeyPlan() throws Exception {
        CheckDelegation check = new CheckDelegation("test");
        World.signed(World.withNameservers(check.getZone()));

        Map<Enum<TestCategory>, List<Result>> results = check.testZone();

        // EnumSet.range covers every category from Delegation to Keyplan in declaration order, so
        // the test also fails if a category between them is not run. The map returned must also
        // equal the one the check keeps.
        assertEquals(EnumSet.range(TestCategory.Delegation, TestCategory.Keyplan), results.keySet());
        assertEquals(results, check.getResults());
        for (List<Result> category : results.values()) {
            for (Result result : category) {
                // the world's addresses are loopback addresses, and its nameservers lie in the zone
                if (!result.getTestname().equals("ADDRESS:PRIVATE")
                        && !result.getTestname().equals("DELEGATION:REQUIRE-GLUE")) {
                    assertEquals(result.toString(), 0, result.getSeverity());
                }
            }
        }
        List<Result> keyplan = results.get(TestCategory.Keyplan);
        // The last Keyplan result is expected to find the SEP key at ITAR.
        assertEquals("checkdelegation.keyplan.sep-to-itar.found", keyplan.get(keyplan.size() - 1).getDescription());
    }

    @Test
    public void theKeyPlanRunsOnlyWhenItHasSets() throws Exception {
        CheckDelegation check = new CheckDelegation("test.");
        World.withNameservers(check.getZone());

        // With no plan set, the Keyplan category is absent from the results.
        assertEquals(EnumSet.range(TestCategory.Delegation, TestCategory.Dnssec), check.testZone().keySet());

        // A plan read from empty input has no key sets, and the category stays out just as it does
        // with no plan at all.
        check.getZone().setKeyPlan(new KeyPlan(new ByteArrayInputStream(new byte[0])));
        assertEquals(EnumSet.range(TestCategory.Delegation, TestCategory.Dnssec), check.testZone().keySet());
    }
}
