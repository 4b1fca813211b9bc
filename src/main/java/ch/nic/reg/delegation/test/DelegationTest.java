package ch.nic.reg.delegation.test;

import android.util.Log;

import ch.nic.reg.delegation.CheckDelegationException;
import ch.nic.reg.delegation.Nameserver;
import ch.nic.reg.delegation.ResolverFactory;
import ch.nic.reg.delegation.Result;
import ch.nic.reg.delegation.Zone;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.xbill.DNS.Resolver;

/**
 * Zone Delegation Tests
 */
public class DelegationTest implements Test {

  /** NS Set from Child Zone */
  private List <Nameserver> fromchild;  
  
  /** NS set from given input */
  private List <Nameserver> frominput;
  
  /**
   * Class Constructor
   */
  public DelegationTest() {
    fromchild = new ArrayList<Nameserver>();
    frominput = new ArrayList<Nameserver>();    
  }

  /** {@inheritDoc} */
  public List<Result> performTest(Zone zone) {
    List<Result> results = new ArrayList<Result>();
    // the NS set of a zone checked before by this instance is not this zone's
    fromchild = new ArrayList<Nameserver>();

    results.add(this.checkZoneSyntax(zone));
    results.add(this.glueRequired(zone));
    // Order matters: allNsAtChild fills fromchild and allNsAtInput reuses it. The child is queried
    // again only if the first lookup returned nothing.
    results.add(this.allNsAtChild(zone));
    results.add(this.allNsAtInput(zone));
    results.add(this.nsCount(zone));    
    results.add(this.ipCount(zone));

    return results;
  }

  /**
   * @category Test
   * Check Zone Name length and label lengths
   * @param zone Zone to check
   * @return Result of the test
   */
  public Result checkZoneSyntax(Zone zone) {
    Result result = new Result("DELEGATION:SYNTAX", 0, "checkdelegation.delegation.syntax.ok");

    // Name.length() is the wire-format length, including length octets and the root label; 255 is
    // the DNS limit.
    if (zone.getName().length() <= 255) {
      for (int i=0; i < zone.getName().labels() -1; i++) {
        String label = zone.getName().getLabelString(i);
        
        if (label.length() > 63) {
          result.setSeverity(3);
          result.setDescription("checkdelegation.delegation.syntax.label_too_long");
          result.addParameter(label);
          // Only the first label over 63 characters is reported.
          break;
        }        
      }
    } else {
      result.setSeverity(3);
      result.setDescription("checkdelegation.delegation.syntax.name_too_long");      
    }

    Log.d("checkdelegation","Zone: "+zone+" "+result);

    return result;
  }

  /**
   * @category Test
   * Check if NS is in Delegating Zone
   * @param zone Zone to check
   * @return Result of the test
   */
  public Result glueRequired(Zone zone) {
    Result result = new Result("DELEGATION:REQUIRE-GLUE", 0);

    for (Nameserver ns : zone.getNameserver()) {
      // subdomain is also true for the zone name itself. Such in-zone nameservers need glue, and
      // each one is listed as info (severity 1).
      if (ns.getName().subdomain(zone.getName())) {
        result.setSeverity(1);
        result.setDescription("checkdelegation.delegation.glue.info");
        result.addParameter(ns.getNameAsString());
      }
    }

    // Severity is still 0 only when no nameserver lies inside the zone.
    if (result.getSeverity() == 0) {
      result.setDescription("checkdelegation.delegation.glue.ok");
    }

    Log.d("checkdelegation","Zone: "+zone+" "+result);

    return result;
  }

  /**
   * @category Test
   * Compare Nameserver from Input with the ones from NS set 
   * @param zone Zone to check
   * @return Result of the test
   */
  public Result allNsAtChild(Zone zone) {    
    Result result = new Result("DELEGATION:NS-AT-CHILD", 0, "checkdelegation.delegation.missingNsAtChild.ok");

    try {  
      if (fromchild.size() < 1) {
        // Asks the listed nameservers themselves for the zone's NS set, without resolving the
        // returned names to addresses.
        Resolver res = ResolverFactory.getResolverByNamserver(zone.getNameserver());
        fromchild = zone.getNameserverByResolver(res, false);
      }
      frominput = zone.getNameserver();

      if (fromchild.size() > 0) { 
        for(Nameserver inns : frominput) {
          if (!fromchild.contains(inns)) {
            result.setSeverity(2);
            result.setDescription("checkdelegation.delegation.missingNsAtChild.differ");            
            result.addParameter(inns.getNameAsString());
          }
        }
      } else {
        // An empty NS set from the child is an error, as is an unreachable child.
        result.setSeverity(3);
        result.setDescription("checkdelegation.delegation.no_ns_found_at_child");
        result.addParameter(zone.getNameserver().toString());
      }
    } catch (CheckDelegationException e) {      
      result.setSeverity(3);
      result.setDescription("checkdelegation.server.unreachable");
      result.addParameter(zone.getNameserver().toString());
    }
    Log.d("checkdelegation","Zone: "+zone+" "+result);
 
    return result;
  }

  /**
   * @category Test
   * Compare Nameserver from Child with the ones from NS set
   * @param zone Zone to check
   * @return Result of the test
   */
  public Result allNsAtInput(Zone zone) {
    Result result = new Result("DELEGATION:NS-AT-INPUT", 0, "checkdelegation.delegation.missingNsAtInput.ok");

    try {
      if (fromchild.size() < 1) {
        Resolver res = ResolverFactory.getResolverByNamserver(zone.getNameserver());
        fromchild = zone.getNameserverByResolver(res, false);
      }
      frominput = zone.getNameserver();

      if (fromchild.size() > 0) {
        for(Nameserver childns : fromchild) {
          if (!frominput.contains(childns)) {
            result.setSeverity(2);
            result.setDescription("checkdelegation.delegation.missingNsAtInput.differ");
            result.addParameter(childns.getNameAsString());
          }
        }
      } else {
        result.setSeverity(3);
        result.setDescription("checkdelegation.delegation.no_ns_found_at_child");               
        result.addParameter(zone.getNameserver().toString());
      }
    } catch (CheckDelegationException e) {
      result.setSeverity(3);
      result.setDescription("checkdelegation.server.unreachable");
      result.addParameter(zone.getNameserver().toString());
    }
    Log.d("checkdelegation","Zone: "+zone+" "+result);
 
    return result;
  }

  /**
   * @category Test
   * Count Nameserver
   * @param zone Zone to check
   * @return Result of the test
   */
  public Result nsCount(Zone zone) {
    // The initial severity 3 is always replaced by one of the branches below.
    Result result = new Result("DELEGATION:NS-COUNT", 3);

    int nscount = zone.getNameserver().size();

    // 0 nameservers gives an error (3), exactly 1 a warning (2), and 2 or more ok.
    if (nscount < 1) {
      result.setSeverity(3);
      result.setDescription("checkdelegation.delegation.ns_count.error");      
    } else if (nscount < 2) {
      result.setSeverity(2);
      result.setDescription("checkdelegation.delegation.ns_count.warning");
    } else {
      result.setSeverity(0);
      result.setDescription("checkdelegation.delegation.ns_count.ok");
    }

    Log.d("checkdelegation","Zone: "+zone+" "+result);

    return result;
  }

  /**
   * @category Test
   * Count IP Adresses     
   * @param zone Zone to check
   * @return Result of the test
   */
  public Result ipCount(Zone zone) {
    Result result = new Result("DELEGATION:IP-COUNT", 3);
    Set<String> ipv4 = new HashSet<String>();
    Set<String> ipv6 = new HashSet<String>();

    for (Nameserver ns : zone.getNameserver()) {
      for (InetAddress addr : ns.getAdresses()) {
        // A raw address of 4 bytes is IPv4 and one of 16 bytes is IPv6.
        if (addr.getAddress().length == 4) {
          ipv4.add(addr.getHostAddress());
        } else if (addr.getAddress().length == 16) {
          ipv6.add(addr.getHostAddress());
        }
      }
    }

    // Only the IPv4 count decides the severity: 2 or more is ok, exactly 1 is a warning.
    if (ipv4.size() > 1) {
      result.setSeverity(0);
      result.setDescription("checkdelegation.delegation.ip_count.ok");
      result.addParameter(ipv4.size()+"");
    } else if (ipv4.size() > 0) {
      result.setSeverity(2);
      result.setDescription("checkdelegation.delegation.ip_count.warning");
      result.addParameter(ipv4.size()+"");
    } else {
      // With no IPv4 address, severity stays at 3 from the constructor.
      result.setDescription("checkdelegation.delegation.ip_count.error");
    }

    Log.d("checkdelegation","Zone: "+zone+" "+result);

    return result;
  } 
}
