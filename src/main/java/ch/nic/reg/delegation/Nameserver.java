/*
 * Represents a DNS name server as a host name plus a list of IP addresses, and can fill that list
 * by querying a resolver. getAddressesByResolver sends an A query and then an AAAA query. When an
 * answer section is empty, it follows the first NS record in the authority section and repeats
 * both queries there, limited by per-object depth counters that persist across calls. Ordering,
 * equality and hashing all use the lower-cased host name text, so they agree with one another and
 * ignore the address lists.
 */
package ch.nic.reg.delegation;

import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.xbill.DNS.AAAARecord;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Message;
import org.xbill.DNS.NSRecord;
import org.xbill.DNS.Name;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Resolver;
import org.xbill.DNS.Section;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.Type;

public class Nameserver implements Comparable<Nameserver> {
    private Name name;
    /**
     * When true, each raw A and AAAA response is written to the Android debug log.
     */
    boolean debug = false;
    private List<InetAddress> addresses;
    /**
     * These count the authority records walked while following referrals, separately for A and
     * AAAA. They are only ever increased, so once one reaches max_delegation_deep (2), this object
     * follows no more referrals of that type.
     */
    private int a_delegation_deep = 0;
    private int aaaa_delegation_deep = 0;
    private int max_delegation_deep = 2;
    
    public Nameserver(String hostname) throws CheckDelegationException {
        try {
            this.setName(Name.fromString(hostname, Name.root));
        } catch (TextParseException e) {
            throw new CheckDelegationException(e);
        }
        addresses = new ArrayList<InetAddress>();
    }
    
    public Nameserver(String hostname, Resolver res) throws CheckDelegationException {
        try {
            this.setName(Name.fromString(hostname, Name.root));
        } catch (TextParseException e) {
            throw new CheckDelegationException(e);
        }
        addresses = new ArrayList<InetAddress>();
        // The list made just above is replaced by the resolver lookup. This constructor therefore
        // blocks on network queries and fails with CheckDelegationException on lookup errors.
        addresses = this.getAddressesByResolver(res);
    }
    
    public Nameserver(Name hostname) throws CheckDelegationException {
        this.setName(hostname);
        addresses = new ArrayList<InetAddress>();
    }
    
    public Nameserver(Name hostname, Resolver res) throws CheckDelegationException {
        this.setName(hostname);
        addresses = new ArrayList<InetAddress>();
        addresses = this.getAddressesByResolver(res);
    }
    
    public void setName(Name name) {
        this.name = name;
    }
    
    public Name getName() {
        return name;
    }
    
    public String getNameAsString() {
        if (name.isAbsolute()) {
            // Relativizing to the root drops the trailing dot, so "ns1.example.ch." becomes
            // "ns1.example.ch".
            return name.relativize(Name.root).toString();
        } else {
            return name.toString();
        }
    }
    
    public void setDebug(boolean debug) {
        this.debug = debug;
    }
    
    public boolean getDebug() {
        return this.debug;
    }
    
    public void setAdresses(List<InetAddress> adresses) {
        // Stores the given list itself, so later addAddress calls also change the caller's list.
        this.addresses = adresses;
    }
    
    public List<InetAddress> getAdresses() {
        return this.addresses;
    }
    
    public List<InetAddress> getAddressesByResolver() throws CheckDelegationException {
        // Uses a new resolver built from ResolverFactory's current static settings.
        return getAddressesByResolver(ResolverFactory.getDefaultResolver());
    }
    
    public List<InetAddress> getAddressesByResolver(Resolver res) throws CheckDelegationException {
        List<InetAddress> addresses_by_resolver = new ArrayList<InetAddress>();
        try {
            // IPv4-Addresses
            
            Record getaddr = Record.newRecord(name, Type.A, DClass.IN);
            Message addrquery = Message.newQuery(getaddr);
        
            Message addrresponse = res.send(addrquery);
            
            if (debug) {
                Log.d("checkdelegation", "getAddressByResolver: " + addrresponse);
            }
            
            // A non-NOERROR rcode such as NXDOMAIN adds no IPv4 addresses, but the AAAA query
            // below still runs.
            if (addrresponse.getHeader().getRcode() == Rcode.NOERROR) {
                List<InetAddress> a_addresses = new ArrayList<InetAddress>();
                
                if (addrresponse.getSectionArray(Section.ANSWER).length > 0) {
                    for (Record entry : addrresponse.getSectionArray(Section.ANSWER)) {
                        // Only A records are taken; other answer records such as CNAMEs are
                        // skipped.
                        if (entry.getType() == Type.A) {
                            ARecord addr = (ARecord) entry;
                            a_addresses.add(InetAddress.getByName(addr.rdataToString()));
                        }
                    }
                } else if (a_delegation_deep < max_delegation_deep) {
                    for (Record entry : addrresponse.getSectionArray(Section.AUTHORITY)) {
                        // The counter rises for every authority record visited, not only NS ones,
                        // so an SOA listed first uses up a step.
                        a_delegation_deep+=1;
                        if (entry.getType() == Type.NS) {
                            NSRecord ns = (NSRecord) entry;
                            // The recursion asks the referred server for this same name and
                            // returns both its A and AAAA results. A referral here can therefore
                            // also contribute IPv6 addresses.
                            a_addresses.addAll(getAddressesByResolver(ResolverFactory.getResolverByNamserver(ns.rdataToString())));
                            break;
                        }
                    }
                }
                addresses_by_resolver.addAll(a_addresses);
            }
            
            // IPv6 Addresses
            
            Record getqaddr = Record.newRecord(name, Type.AAAA, DClass.IN);
            Message qaddrquery = Message.newQuery(getqaddr);
        
            Message qaddrresponse = res.send(qaddrquery);
            
            if (debug) {
                Log.d("checkdelegation", "getAddressByResolver: " + qaddrresponse);
            }
            
            if (qaddrresponse.getHeader().getRcode() == Rcode.NOERROR) {
                List<InetAddress> aaaa_addresses = new ArrayList<InetAddress>();
                
                if (qaddrresponse.getSectionArray(Section.ANSWER).length > 0) {
                    for (Record entry : qaddrresponse.getSectionArray(Section.ANSWER)) {
                        if (entry.getType() == Type.AAAA) {
                            AAAARecord addr = (AAAARecord) entry;
                            aaaa_addresses.add(InetAddress.getByName(addr.rdataToString()));
                        }
                    }
                } else if (aaaa_delegation_deep < max_delegation_deep
                                && addresses_by_resolver.size() < 1) {
                    for (Record entry : qaddrresponse.getSectionArray(Section.AUTHORITY)) {
                        aaaa_delegation_deep+=1;
                        if (entry.getType() == Type.NS) {
                            NSRecord ns = (NSRecord) entry;
                            aaaa_addresses.addAll(getAddressesByResolver(ResolverFactory.getResolverByNamserver(ns.rdataToString())));
                            break;
                        }
                    }
                }
                addresses_by_resolver.addAll(aaaa_addresses);
            }
        } catch (UnknownHostException e) {
            throw new CheckDelegationException(e);
        } catch (TextParseException e) {
            throw new CheckDelegationException(e);
        } catch (IOException e) {
            throw new CheckDelegationException(e);
        }

        return addresses_by_resolver;
    }
    
    public void addAddress(InetAddress address) {
        addresses.add(address);
    }
    
    public void addAddress(String address) throws CheckDelegationException {
        try {
            addresses.add(InetAddress.getByName(address));
        } catch (UnknownHostException e) {
            throw new CheckDelegationException(e);
        }
    }

    @Override
    public String toString() {
        return name + " " + addresses;
    }

    /**
     * Comparison ignores case, so "NS1.Example.ch." sorts and compares equal to "ns1.example.ch.".
     */
    public int compareTo(Nameserver o) {
        return this.name.toString().toLowerCase().compareTo(o.name.toString().toLowerCase());
    }
    
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Nameserver) {
            Nameserver ns = (Nameserver) obj;
            if (this.name.toString().toLowerCase().equals(ns.name.toString().toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        return this.name.toString().toLowerCase().hashCode();
    }
}
