package ch.nic.reg.delegation;

/**
 * Enum with Test Categorys
 */
public enum TestCategory {
  
  /** Delegation Test */
  Delegation, 
  /** Nameserver Test */
  Nameserver, 
  /** IP Adress Test */
  Address, 
  /** SOA Test */
  SOA, 
  /** DNSSEC Test */
  Dnssec, 
  /** Keyplan Test */
  Keyplan, 
  /** Generic Test */
  Generic;
  
}
