/*
 * Runs the delegation checks for one DNS zone and collects their results by category. The
 * constructor turns the zone name into an absolute Zone. testZone then hands that same Zone to
 * each Test in a fixed order and stores each returned list under its TestCategory in a shared map,
 * which getResults exposes directly.
 */
package ch.nic.reg.delegation;

import android.util.Log;

import ch.nic.reg.delegation.test.AddressTest;
import ch.nic.reg.delegation.test.DelegationTest;
import ch.nic.reg.delegation.test.DnssecTest;
import ch.nic.reg.delegation.test.KeyScheduleTest;
import ch.nic.reg.delegation.test.NameserverTest;
import ch.nic.reg.delegation.test.SOATest;
import ch.nic.reg.delegation.test.Test;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xbill.DNS.Name;
import org.xbill.DNS.TextParseException;

public class CheckDelegation {
    private Zone zone;
    /**
     * Keyed by category. Each run of testZone overwrites the entries it produces, but a Keyplan
     * entry from an earlier run stays when the key plan is later absent or empty.
     */
    private Map<Enum<TestCategory>, List<Result>> resultset = new HashMap<Enum<TestCategory>, List<Result>>();
    
    public CheckDelegation(String zonename) throws CheckDelegationException {
        try {
            // The name is parsed relative to the root, so "example.ch" and "example.ch." name the
            // same absolute zone. A malformed name surfaces as CheckDelegationException.
            this.zone = new Zone(Name.fromString(zonename, Name.root));
        } catch (TextParseException e) {
            throw new CheckDelegationException(e);
        }
    }
    
    public Zone getZone() {
        return zone;
    }
    
    public Map<Enum<TestCategory>, List<Result>> getResults() {
        // Returns the live map rather than a copy, so callers see later test runs and can change
        // its contents.
        return resultset;
    }
    
    public Map<Enum<TestCategory>, List<Result>> testZone() {
        // Tests Delegation
        
        Log.d("checkdelegation", "Zone: " + zone + " " + "BEGIN DELEGATION");
        Test delegationtest = new DelegationTest();
        resultset.put(TestCategory.Delegation, delegationtest.performTest(zone));
        Log.d("checkdelegation", "Zone: " + zone + " " + "END DELEGATION");
                
        // Tests Nameserver
        
        Log.d("checkdelegation", "Zone: " + zone + " " + "BEGIN NAMESERVER");
        Test nameservertest = new NameserverTest();
        resultset.put(TestCategory.Nameserver, nameservertest.performTest(zone));
        Log.d("checkdelegation", "Zone: " + zone + " " + "END NAMESERVER");
        
        // Tests Address

        Log.d("checkdelegation", "Zone: " + zone + " " + "BEGIN ADDRESS");
        Test addresstest = new AddressTest();
        resultset.put(TestCategory.Address, addresstest.performTest(zone));
        Log.d("checkdelegation", "Zone: " + zone + " " + "END ADDRESS");
        
        // Tests SOA
        
        Log.d("checkdelegation", "Zone: " + zone + " " + "BEGIN SOA");
        Test soatest = new SOATest();
        resultset.put(TestCategory.SOA, soatest.performTest(zone));
        Log.d("checkdelegation", "Zone: " + zone + " " + "END SOA");

        // Tests DNSSEC
        
        Log.d("checkdelegation", "Zone: " + zone + " " + "BEGIN DNSSEC");
        Test dnssectest = new DnssecTest();
        resultset.put(TestCategory.Dnssec, dnssectest.performTest(zone));
        Log.d("checkdelegation", "Zone: " + zone + " " + "END DNSSEC");

        // Tests Key Plan
        
        if (zone.getKeyPlan() != null) {
            if (!zone.getKeyPlan().isEmpty()) {
                Log.d("checkdelegation", "Zone: " + zone + " " + "BEGIN KEYPLAN");
                Test keytest = new KeyScheduleTest();
                resultset.put(TestCategory.Keyplan, keytest.performTest(zone));
                Log.d("checkdelegation", "Zone: " + zone + " " + "END KEYPLAN");
            }
        }
        
        return resultset;
    }
}
