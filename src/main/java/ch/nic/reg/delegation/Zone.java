package ch.nic.reg.delegation;

import android.util.Log;

import ch.nic.reg.delegation.utils.KeyPlan;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.xbill.DNS.DClass;
import org.xbill.DNS.DNSKEYRecord;
import org.xbill.DNS.DSRecord;
import org.xbill.DNS.ExtendedFlags;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.NSRecord;
import org.xbill.DNS.Name;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Resolver;
import org.xbill.DNS.Section;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.Type;

/**
 * Class with Zone Information for Delegation Checks
 */
public class Zone {

  /** Debug Flag */
  boolean debug = false;

  /** The Zone Name */
  private Name name;

  /** List of Nameservers from this Zone */
  private List<Nameserver> nameserver;

  /** List of DNSKEYs of the Zone */
  private List<DNSKey> dnskeys;

  /** List of DS tokens for this zone */
  private List<DSRecord> ds;

  /** Zones own Keyplan */
  private KeyPlan keyplan;

  /**
   * Class Constructor
   * 
   * @param name
   */
  public Zone(Name name) {
    this.setName(name);
    // The lists start empty so the add methods work before any setter is called.
    this.nameserver = new ArrayList<Nameserver>();
    this.dnskeys = new ArrayList<DNSKey>();
    this.ds = new ArrayList<DSRecord>();
  }

  /**
   * Set the name of this zone
   * @param name zone name
   **/
  private void setName(Name name) {
    this.name = name;
  }

  /**
   * Get the name of this zone
   * @return zone name
   */
  public Name getName() {
    return name;
  }
  
  /**
   * Set Debug Flag
   * @param debug
   */
  public void setDebug(boolean debug) {
    this.debug = debug;
  }

  /**
   * Get Debug Flag
   * @return debug flag status
   */
  public boolean getDebug() {
    return debug;
  }
  
  /**
   * Give the Zone name relative without the Root "." label
   * 
   * @return name as string
   */
  public String getNameAsString() {
    if (this.name.isAbsolute()) {
      // Relativizing against the root drops the trailing dot, e.g. "example.ch." becomes
      // "example.ch".
      return this.name.relativize(Name.root).toString();
    } else {
      return this.name.toString();
    }
  }

  /**
   * Set the List of Nameservers for this zone
   * @param server Nameserver list
   */
  public void setNameserver(List<Nameserver> server) {
    // Stores the given list itself, so later addNameserver calls modify the caller's list.
    this.nameserver = server;
  }

  /**
   * Get the List of Nameservers for this zone
   * @return zones nameservers
   */
  public List<Nameserver> getNameserver() {
    return this.nameserver;
  }

  /**
   * Lookup the Nameserver Names from this zone with the Default Resolver
   * 
   * @return List of nameserver
   * @throws CheckDelegationException
   */
  public List<Nameserver> getNameserverByResolver() throws CheckDelegationException {
    // This overload resolves the nameservers' IP addresses.
    return this.getNameserverByResolver(ResolverFactory.getDefaultResolver(), true);
  }

  /**
   * Lookup the Nameserver Names from this zone
   * 
   * @param res Resolver to use for DNS Request
   * @return List of nameserver
   * @throws CheckDelegationException 
   */
  public List<Nameserver> getNameserverByResolver(Resolver res) throws CheckDelegationException {
    return this.getNameserverByResolver(res, true);
  }

  /**
   * Lookup the Nameserver Names from this zone
   * 
   * @param res Resolver to use for DNS Request
   * @param resolve_ip Resolve IP Adresses 
   * @return List of nameserver
   * @throws CheckDelegationException 
   */
  public List<Nameserver> getNameserverByResolver(Resolver res, boolean resolve_ip) throws CheckDelegationException {
    Message nsquery, nsresponse;
    Record getns; 
    
    List<Nameserver> nameserver_by_resolver = new ArrayList<Nameserver>();

    try {
      getns = Record.newRecord(this.name,Type.NS, DClass.IN);
      nsquery = Message.newQuery(getns);
      // Network and parse failures are rethrown wrapped in CheckDelegationException.
      nsresponse = res.send(nsquery);

      if (debug) {
        Log.d("checkdelegation","getNameserverByResolver: "+nsresponse);
      }

      // Any other rcode, such as NXDOMAIN, falls through to return the empty list, the same as a
      // NOERROR answer with no NS records.
      if (nsresponse.getHeader().getRcode() == Rcode.NOERROR) {
        for (Record entry : nsresponse.getSectionArray(Section.ANSWER)) {
          // Only NS records in the answer section are kept; other record types there are skipped.
          if (entry.getType() == Type.NS) {
            NSRecord ns = (NSRecord)entry;
            // The resolver is passed to Nameserver only when resolve_ip is true.
            if (resolve_ip) {
              nameserver_by_resolver.add(new Nameserver(ns.rdataToString(), res));            	
            } else {
              nameserver_by_resolver.add(new Nameserver(ns.rdataToString()));
            }
          }
        }
        return nameserver_by_resolver;
      }
    } catch (UnknownHostException e) {
      throw new CheckDelegationException(e);
    } catch (TextParseException e) {
      throw new CheckDelegationException(e);
    } catch (IOException e) {
      throw new CheckDelegationException(e);
    }

    return nameserver_by_resolver;
  }

  /**
   * Add a Nameserver to NS list
   * @param server Nameserver to add
   */
  public void addNameserver(Nameserver server) {
    this.nameserver.add(server);
  }

  /**
   * Set DNSKEY's
   * @param keys DNSKEY's
   */
  public void setDNSKey(List<DNSKey> keys) {
    this.dnskeys = keys;
  }

  /**
   * Get DNSKEY's
   * @return DNSKEY's
   */
  public List<DNSKey> getDNSKey() {
    return this.dnskeys;
  }

  /**
   * Lookup the DNSKEY for this Zone with the Default Resolver
   * 
   * @return List of DNSKEYs
   * @throws CheckDelegationException
   */
  public List<DNSKey> getDNSKeyByResolver() throws CheckDelegationException {
    return this.getDNSKeyByResolver(ResolverFactory.getDefaultResolver());
  }

  /**
   * Lookup the DNSKEY for this Zone
   * 
   * @param res Resolver to use for DNS Request
   * @return List of DNSKEY
   * @throws CheckDelegationException
   */
  public List<DNSKey> getDNSKeyByResolver(Resolver res) throws CheckDelegationException {
    Message keyquery, keyresponse;
    Record getkey; 
    List<DNSKey> dnskey_by_resolver = new ArrayList<DNSKey>();

    try {
      // EDNS version 0 with the DO bit asks for DNSSEC records in the reply. This changes the
      // passed resolver, so the bit stays set for its later queries.
      res.setEDNS(0, 0, ExtendedFlags.DO, null); //set do bit
      getkey = Record.newRecord(name,Type.DNSKEY, DClass.IN);
      keyquery = Message.newQuery(getkey);
      // CD (checking disabled) asks a validating resolver to return the keys even if validation
      // fails, so zones with broken signatures can still be examined.
      keyquery.getHeader().setFlag(Flags.CD);
      keyresponse = res.send(keyquery);

      if (debug) {
        Log.d("checkdelegation","getDNSKeyByResolver: "+keyresponse);
      }

      if (keyresponse.getHeader().getRcode() == Rcode.NOERROR) {
        for (Record entry : keyresponse.getSectionArray(Section.ANSWER)) {
          // RRSIGs returned because of the DO bit are skipped; only DNSKEY records are wrapped.
          if (entry.getType() == Type.DNSKEY) {
            dnskey_by_resolver.add(new DNSKey((DNSKEYRecord)entry));
          }
        }
        return dnskey_by_resolver;
      }
    } catch (UnknownHostException e) {
      throw new CheckDelegationException(e);
    } catch (TextParseException e) {
      throw new CheckDelegationException(e);
    } catch (IOException e) {
      throw new CheckDelegationException(e);
    }

    return dnskey_by_resolver;
  }

  /**
   * Add a DNSKEY to the DNSKEY list
   * @param key DNSKEY to Add 
   */
  public void addDNSKey(DNSKey key) {
    this.dnskeys.add(key);
  }

  /**
   * Set DS records
   * @param records DS records to set
   */
  public void setDS(List<DSRecord> records) {
    this.ds = records;
  }

  /**
   * Get DS records
   * @return ds DS record
   */
  public List<DSRecord> getDS() {
    return this.ds;
  }

  /**
   * Lookup the DS for this Zone with the Default Resolver
   * 
   * @return List of DS records
   * @throws CheckDelegationException
   */
  public List<DSRecord> getDSByResolver() throws CheckDelegationException {
    return this.getDSByResolver(ResolverFactory.getDefaultResolver());
  }

  /**
   * Lookup the DS for this Zone
   * 
   * @param res Resolver to use for DNS Request
   * @return List of DS records
   * @throws CheckDelegationException
   */
  public List<DSRecord> getDSByResolver(Resolver res) throws CheckDelegationException {
    Message keyquery, keyresponse;
    Record getkey; 
    List<DSRecord> ds_by_resolver = new ArrayList<DSRecord>();

    try {
      res.setEDNS(0, 0, ExtendedFlags.DO, null); //set do bit
      // DS records are published by the parent zone, so this answer comes from the parent side of
      // the delegation.
      getkey = Record.newRecord(name, Type.DS, DClass.IN);
      keyquery = Message.newQuery(getkey);
      keyquery.getHeader().setFlag(Flags.CD);
      keyresponse = res.send(keyquery);

      if (debug) {
        Log.d("checkdelegation","getDSByResolver: "+keyresponse);
      }

      if (keyresponse.getHeader().getRcode() == Rcode.NOERROR) {
        for (Record entry : keyresponse.getSectionArray(Section.ANSWER)) {
          if (entry.getType() == Type.DS) {
            // DS records are kept as raw DSRecord, unlike DNSKEYs, which are wrapped in DNSKey.
            ds_by_resolver.add((DSRecord)entry);
          }
        }
        return ds_by_resolver;
      }
    } catch (UnknownHostException e) {
      throw new CheckDelegationException(e);
    } catch (TextParseException e) {
      throw new CheckDelegationException(e);
    } catch (IOException e) {
      throw new CheckDelegationException(e);
    }

    return ds_by_resolver;
  }

  /**
   * Add a DS to the DS list
   * @param record DS record to add
   */
  public void addDS(DSRecord record) {
    this.ds.add(record);
  }

  /**
   * Set this Zones KeyPlan
   * @param plan KeyPlan for this Zone
   */
  public void setKeyPlan(KeyPlan plan) {
    this.keyplan = plan;
  }

  /**
   * Get this Zones KeyPlan
   * @return KeyPlan
   */
  public KeyPlan getKeyPlan() {
    return this.keyplan;
  }

  /** {@inheritDoc} */
  public String toString() {
    return this.getNameAsString();
  }

  /** {@inheritDoc} */
  public boolean equals(Object obj) {
    if (obj instanceof Zone) {
      Zone zone = (Zone)obj; 
      // The comparison ignores case, as DNS names do. The trailing dot still counts, so
      // "example.ch." does not equal "example.ch".
      if (this.name.toString().toLowerCase().equals(zone.name.toString().toLowerCase())) {
        return true;
      }
    }
    return false;
  }

}
