/*
 * Holds the fields of a DNSSEC public key and derives from them its zone and SEP flags and its key
 * tag, computed lazily on first use and cached. It can rebuild the DNSKEY record under a given
 * owner name and derive a DS record from that record. Equality compares key tag, algorithm,
 * protocol and flags with another DNSKey, or all but flags with a KeySetEntry.
 */
package ch.nic.reg.delegation;

import ch.nic.reg.delegation.utils.KeySetEntry;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.xbill.DNS.DClass;
import org.xbill.DNS.DNSKEYRecord;
import org.xbill.DNS.DNSOutput;
import org.xbill.DNS.DNSSEC;
import org.xbill.DNS.DSRecord;
import org.xbill.DNS.Name;

public class DNSKey {
    private int protocol;
    private int flags;
    private boolean zone_key;
    private boolean sep_key;
    private int algo;

    private byte[] key;
    private int keyid;
    
    /**
     * Set once parse has filled zone_key, sep_key and keyid. Every getter for those three goes
     * through getParsedThis first.
     */
    private boolean parsed;
    
    public DNSKey(int protocol, int flags, int alg, byte[] key) {
        this.protocol = protocol;
        this.flags = flags;
        this.algo = alg;
        this.key = key;
    }
    
    public DNSKey(DNSKEYRecord dnskey) {
        this.protocol = dnskey.getProtocol();
        this.flags = dnskey.getFlags();
        this.algo = dnskey.getAlgorithm();
        this.key = dnskey.getKey();
    }
    
    public int getProtocol() {
        return protocol;
    }
    
    public int getFlags() {
        return flags;
    }
    
    public boolean isZoneKey() {
        return getParsedThis().zone_key;
    }
    
    public boolean isSEPKey() {
        return getParsedThis().sep_key;
    }
    
    public int getAlgorithm() {
        return algo;
    }
    
    public byte[] getKey() {
        return key;
    }
    
    public int getKeyID() {
        return getParsedThis().keyid;
    }
    
    private DNSKey getParsedThis() {
        if (!parsed) {
            parse();
        }
        return this;
    }
    
    /**
     * Synchronized, with a second check of parsed inside, so concurrent first callers compute the
     * derived values only once.
     */
    private synchronized void parse() {
        if (!parsed) {
            // Flags are tested bit by bit: 257 sets both the zone-key and SEP bits, while 256 sets
            // only the zone-key bit.
            if ((this.flags & DNSKEYRecord.Flags.ZONE_KEY) == DNSKEYRecord.Flags.ZONE_KEY) {
                this.zone_key = true;
            }
            if ((this.flags & DNSKEYRecord.Flags.SEP_KEY) == DNSKEYRecord.Flags.SEP_KEY) {
                this.sep_key = true;
            }
            
            int id = 0;
            int d1, d2;
            
            // Rebuilds the rdata in wire order: two bytes of flags, one of protocol, one of
            // algorithm, then the key bytes.
            DNSOutput out = new DNSOutput();
            out.writeU16(flags);
            out.writeU8(protocol);
            out.writeU8(algo);
            out.writeByteArray(key);
            byte [] rdata = out.toByteArray();
            
            if (algo != DNSSEC.Algorithm.RSAMD5) {
                int i;
                // Sums the rdata as big-endian 16-bit words, adds a lone trailing byte as a high
                // byte, then folds any carry above bit 16 back in. For example, flags 256,
                // protocol 3, algorithm 8 and key {0x01} give rdata 01 00 03 08 01, and 0x0100 +
                // 0x0308 + 0x0100 = 1288 with no carry, so the tag is 1288.
                for (i = 0; i < rdata.length - 1; i += 2) {
                    d1 = rdata[i] & 0xFF;
                    d2 = rdata[i + 1] & 0xFF;
                    id += ((d1 << 8) + d2);
                }
                if (i < rdata.length) {
                    d1 = rdata[i] & 0xFF;
                    id += (d1 << 8);
                }
                id += ((id >> 16) & 0xFFFF);
            } else {
                // For RSAMD5 the tag is the third- and second-to-last rdata bytes read as one
                // 16-bit value. With an empty key these fall on the low flags byte and the
                // protocol byte.
                d1 = rdata[rdata.length - 3] & 0xFF;
                d2 = rdata[rdata.length - 2] & 0xFF;
                id = (d1 << 8) + d2;
            }
            this.keyid = (id & 0xFFFF);
            
            parsed = true;
        }
    }
    
    public DNSKEYRecord getDNSKEYRecord(Name name) {
        return new DNSKEYRecord(name, DClass.IN, 0, this.flags, this.protocol, this.algo, key);
    }
    
    public DSRecord getDSRecord(Name name, int digestid) {
        // The DS takes the lazily computed key tag and a digest over this key's record, rebuilt
        // under the given name with TTL 0.
        return new DSRecord(name, DClass.IN, 0, this.getKeyID(), this.algo, digestid, calculateDSDigest(getDNSKEYRecord(name),digestid));
    }
    
    /**
     * The digest input is the canonical owner name followed by the canonical DNSKEY rdata. Only
     * SHA-1 and SHA-256 digest ids are mapped. The result is null for any other id, or if the
     * platform lacks the algorithm.
     */
    private static byte[] calculateDSDigest(DNSKEYRecord dnskey, int digestid) {
        byte[] digest = null;
        // The buffer is the exact sum of both canonical forms. For owner "example." the name takes
        // 9 bytes, so the rdata is copied in starting at offset 9.
        byte[] digeststr = new byte[dnskey.getName().toWireCanonical().length
                                            + dnskey.rdataToWireCanonical().length];
        System.arraycopy(dnskey.getName().toWireCanonical(), 0, digeststr, 0,
                                dnskey.getName().toWireCanonical().length);
        System.arraycopy(dnskey.rdataToWireCanonical(), 0, digeststr,
                                dnskey.getName().toWireCanonical().length,
                                dnskey.rdataToWireCanonical().length);
        try {
            MessageDigest md = null;
            if (digestid == DSRecord.SHA1_DIGEST_ID) {
                md = MessageDigest.getInstance("SHA-1");
            } else if (digestid == DSRecord.SHA256_DIGEST_ID) {
                md = MessageDigest.getInstance("SHA-256");
            }
            if (md != null) {
                md.update(digeststr);
                digest = md.digest();
            }
        } catch (NoSuchAlgorithmException e) {
        }

        return digest;
    }

    @Override
    public String toString() {
        // Gives protocol, flags, key tag, algorithm mnemonic and key length in bytes, separated by
        // spaces.
        return protocol + " " + flags + " " + getKeyID() + " "
                        + DNSSEC.Algorithm.string(algo) + " " + key.length;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof DNSKey) {
            DNSKey key = (DNSKey) obj;
            if (this.getKeyID() == key.getKeyID()
                    && this.getAlgorithm() == key.getAlgorithm()
                    && this.getProtocol() == key.getProtocol()
                    && this.getFlags() == key.getFlags()) {
                return true;
            }
        } else if (obj instanceof KeySetEntry) {
            KeySetEntry key = (KeySetEntry) obj;
            if (this.getKeyID() == key.getKeyID()
                    && this.getAlgorithm() == key.getAlgorithm()
                    && this.getProtocol() == key.getProtocol()) {
            return true;
            }
        }
        return false;
    }
}
