/*
 * Common contract for a check: given a zone, it returns its results.
 */
package ch.nic.reg.delegation.test;

import ch.nic.reg.delegation.Result;
import ch.nic.reg.delegation.Zone;

import java.util.List;

public interface Test {
	public List<Result> performTest(Zone zone);
}
