package ch.nic.reg.delegation.test;

import android.util.Log;

import ch.nic.reg.delegation.CheckDelegationException;
import ch.nic.reg.delegation.Nameserver;
import ch.nic.reg.delegation.ResolverFactory;
import ch.nic.reg.delegation.Result;
import ch.nic.reg.delegation.Zone;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Record;
import org.xbill.DNS.Resolver;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.Type;

/**
 * Perform Test on IP Adresses of Nameservers
 */
public class AddressTest implements Test {

  /** {@inheritDoc}  */
  public List<Result> performTest(Zone zone) {  
    List<Result> results = new ArrayList<Result>();

    // A nameserver with no addresses adds no results.
    for (Nameserver ns : zone.getNameserver()) {
      for (InetAddress ip : ns.getAdresses()) {
        // Each address always yields four results, in this fixed order.
        results.add(this.checkIpSyntax(zone, ns, ip));
        results.add(this.checkIpPrivate(zone, ns, ip));
        results.add(this.checkIpRecursive(zone, ns, ip));
        results.add(this.checkIpTCP(zone, ns, ip));
      }
    }

    return results;
  }

  /**
   * Perform Syntax Test on a IP Adress
   * @param zone Zone to test
   * @param ns Nameserver to test
   * @param ip IP Address to test
   * @return Result of the Test
   */

  public Result checkIpSyntax(Zone zone, Nameserver ns, InetAddress ip) {  	
    Result result = new Result("ADDRESS:SYNTAX", 0, "checkdelegation.address.syntax.ok");
    result.addParameter(ns.getNameAsString()+" ("+ip.getHostAddress()+")");     

    try {
      // For a numeric address literal, getByName only parses the text and does no name lookup.
      InetAddress.getByName(ip.getHostAddress());
    } catch (UnknownHostException e) {
      result.setSeverity(3);
      result.setDescription("checkdelegation.address.syntax.error");
    }

    Log.d("checkdelegation","Zone: "+zone+" "+result);

    return result;
  }
  
  /**
   * Perform Test if IP address is private
   * @param zone Zone to test
   * @param ns Nameserver to test
   * @param ip IP Address to test
   * @return Result of the Test
   */

  public Result checkIpPrivate(Zone zone, Nameserver ns, InetAddress ip) {  	
    Result result = new Result("ADDRESS:PRIVATE", 0, "checkdelegation.address.private.ok");
    result.addParameter(ns.getNameAsString()+" ("+ip.getHostAddress()+")");     

    // Loopback, site-local (such as 10/8 and 192.168/16) and link-local (169.254/16, fe80::/10)
    // addresses all get the same linklocal description.
    if (ip.isLoopbackAddress() || ip.isSiteLocalAddress() || ip.isLinkLocalAddress()) {
      result.setSeverity(3);
      result.setDescription("checkdelegation.address.private.linklocal");
    } else if (ip.isMulticastAddress()) {
      result.setSeverity(3);
      result.setDescription("checkdelegation.address.private.multicast");
    }

    Log.d("checkdelegation","Zone: "+zone+" "+result);

    return result;
  }

  /**
   * Perform Recursive Test on a IP Address
   * @param zone Zone to test
   * @param ns Nameserver to test
   * @param ip IP Address to test
   * @return Result of the Test
   */

  public Result checkIpRecursive(Zone zone, Nameserver ns, InetAddress ip) {  	
    Resolver res;
    Message query, response;
    Record rec;
   
    Result result = new Result("ADDRESS:RECURSIVE",0, "checkdelegation.address.recursive.ok");
    result.addParameter(ns.getNameAsString()+" ("+ip.getHostAddress()+")");     

    try {
      res = ResolverFactory.getResolverByAddress(ip);
      // The root SOA lies outside the tested zone, so the verdict depends only on the RA flag in
      // the reply.
      rec = Record.newRecord(Name.fromConstantString("."),Type.SOA,DClass.IN); 
      query = Message.newQuery(rec); 
      response = res.send(query);
      result.setDnsanswer(response);

      if (zone.getDebug()) { 
        Log.d("checkdelegation","getRecursionByResolver: "+response);
      }

      if (response.getHeader().getFlag(Flags.RA)) {
        // A server offering recursion is a warning (2), not an error.
        result.setSeverity(2);
        result.setDescription("checkdelegation.address.recursive.is_recursive");
      }
    } catch (UnknownHostException e) {
      result.setSeverity(3);
      result.setDescription("checkdelegation.server.unreachable");
    } catch (TextParseException e) {
      result.setSeverity(3);
      result.setDescription("checkdelegation.server.unreachable");
    } catch (IOException e) {
      result.setSeverity(3);
      result.setDescription("checkdelegation.server.unreachable");
    } catch (CheckDelegationException e) {
      result.setSeverity(3);
      result.setDescription("checkdelegation.server.unreachable");
    }

    Log.d("checkdelegation","Zone: "+zone+" "+result);


    return result;
  }
  
  /**
   * Perform TCP Test on a IP Address
   * @param zone Zone to test
   * @param ns Nameserver to test
   * @param ip IP Address to test
   * @return Result of the Test
   */
  public Result checkIpTCP(Zone zone, Nameserver ns, InetAddress ip) {
    Resolver res;
    Message query, response;
    Record rec;

    // The test starts as unreachable with severity 2 and is lowered to 0 only when a TCP reply
    // arrives; every exception path keeps severity 2.
    Result result = new Result("ADDRESS:TCP", 2, "checkdelegation.address.tcp.unreachable");
    result.addParameter(ns.getNameAsString()+" ("+ip.getHostAddress()+")");

    // Addresses that ResolverFactory rejects are reported as skipped with severity 1, without any
    // query.
    if (!ResolverFactory.isAddressUsable(ip)) {
      result.setSeverity(1);
      result.setDescription("checkdelegation.test.skiped");
      return result;
    }

    try {      
      res = ResolverFactory.getResolverByAddress(ip,0,1);
      res.setTCP(true);
      rec = Record.newRecord(zone.getName(),Type.SOA,DClass.IN); 
      query = Message.newQuery(rec); 
      response = res.send(query);
      result.setDnsanswer(response);

      if (zone.getDebug()) { 
        Log.d("checkdelegation","getSOAByTCPResolver: "+response);
      }

      // Rcodes are never negative, so any reply over TCP counts as ok, including REFUSED or
      // SERVFAIL.
      if (response.getHeader().getRcode() >= 0) {
        result.setSeverity(0);
        result.setDescription("checkdelegation.address.tcp.ok");        
      }      
    } catch (UnknownHostException e) {
      result.setDescription("checkdelegation.address.tcp.unreachable");
    } catch (TextParseException e) {
      result.setDescription("checkdelegation.address.tcp.unreachable");
    } catch (IOException e) {
      result.setDescription("checkdelegation.address.tcp.unreachable");
    } catch (CheckDelegationException e) {
      result.setDescription("checkdelegation.address.tcp.unreachable");
    }

    Log.d("checkdelegation","Zone: "+zone+" "+result);

    return result;
  } 
}
