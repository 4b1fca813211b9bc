/*
 * Helpers shared by the check tests. They pull the test names and severities from a list of
 * results in order, and assert one result's severity, description and exact parameter list in a
 * single call.
 */
package ch.nic.reg.delegation.test;

import static org.junit.Assert.assertEquals;

import ch.nic.reg.delegation.Result;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** What the tests of the checks read off their results. */
final class Checks {

    private Checks() {
    }

    static List<String> names(List<Result> results) {
        List<String> names = new ArrayList<String>();
        for (Result result : results) {
            names.add(result.getTestname());
        }
        return names;
    }

    static List<Integer> severities(List<Result> results) {
        List<Integer> severities = new ArrayList<Integer>();
        for (Result result : results) {
            severities.add(result.getSeverity());
        }
        return severities;
    }

    static void assertResult(int severity, String description, Result result, String... parameters) {
        // The result's text is the failure message, so a wrong severity shows the whole result.
        assertEquals(result.toString(), severity, result.getSeverity());
        assertEquals(description, result.getDescription());
        // Parameters must match in order and number. Passing no varargs expects an empty parameter
        // list.
        assertEquals(Arrays.asList(parameters), result.getParameters());
    }
}
