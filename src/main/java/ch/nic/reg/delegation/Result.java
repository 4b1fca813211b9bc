package ch.nic.reg.delegation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.xbill.DNS.Message;

/**
 * Result Class for check Delegations
 */
public class Result implements Serializable { 

  /** Serial Version for the Serializable Class */
  private static final long serialVersionUID = -7044625310173293934L;
  
  private String testname;
  private int severity;  
  private String description;
  /**
   * Transient, so the DNS answer is dropped on serialization and reads back as null after
   * deserialization.
   */
  private transient Message dnsanswer;  
  private List<String> parameters ;


  /**
   * Class Constructor
   * @param testname 
   * @param severity 
   */
  public Result(String testname, int severity) {
    // Starting with an empty list lets addParameter and toString work without a prior
    // setParameters call.
    this.parameters = new ArrayList<String>();
    
    this.setTestname(testname);
    this.setSeverity(severity);
  }

  /**
   * Class Constructor
   * @param testname 
   * @param severity 
   * @param description 
   */
  public Result(String testname, int severity, String description) {
    this.parameters = new ArrayList<String>();
    
    this.setTestname(testname);
    this.setSeverity(severity);
    this.setDescription(description);
  }
  
  /**
   * Set the Testname
   * @param testname
   */
  private void setTestname(String testname) {
    this.testname = testname;
  }

  /**
   * Return the test name
   * @return testname
   */
  public String getTestname() {
    return testname;
  }
  
  /**
   * Set the Severity
   * @see Severity
   * @param severity
   */
  public void setSeverity(int severity) {
    this.severity = severity;
  }

  /**
   * Get the Severity 
   * @see Severity
   * @return severity
   */
  public int getSeverity() {
    return severity;
  }

  /**
   * Set human readable Description of the test results
   * @param description
   */
  public void setDescription(String description) {
    this.description = description;
  }

  /**
   * Get human readable Description of the test results
   * @return description 
   */
  public String getDescription() {
    return description;
  }

  
  /**
   * Set DNS Answer if some DNS request during Test was made
   * @param dnsanswer
   */
  public void setDnsanswer(Message dnsanswer) {
    this.dnsanswer = dnsanswer;
  }

  /**
   * Get DNS Answer if some DNS request during Test was made
   * @return dnsanswer
   */
  public Message getDnsanswer() {
    return dnsanswer;
  }

  /**
   * Keeps the caller's list itself, so later addParameter calls change that list; passing null
   * makes addParameter and toString throw.
   */
  public void setParameters(List<String> parameters) {
    this.parameters = parameters;
  }

  public void addParameter(String parameter) {
    this.parameters.add(parameter);
  }

  public List<String> getParameters() {
    return parameters;
  }

  /** {@inheritDoc}  */
  public String toString() {
    if (this.description != null) { 
      if(this.parameters.size() > 0) {
        return Severity.toString(severity) +"\t"+testname+"\t"+description + 
          " " + parameters;
      } else {
        return Severity.toString(severity) +"\t"+testname+"\t"+description;
      }
    } else {
      return Severity.toString(severity) +"\t"+testname;
    }
  }

}
