/*
 * Checks the text form of a Result and which of its fields survive Java serialisation.
 */
package ch.nic.reg.delegation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xbill.DNS.Message;

@RunWith(RobolectricTestRunner.class)
public class ResultTest {

    @Test
    public void textNamesTheSeverity() {
        Result result = new Result("DELEGATION:NS-COUNT", 2, "checkdelegation.delegation.ns_count.warning");
        // The text joins severity name, test name and description with tabs. Once parameters are
        // added, they follow in list form after a space. A Result built without a description
        // prints only the first two fields.
        assertEquals("WARNING\tDELEGATION:NS-COUNT\tcheckdelegation.delegation.ns_count.warning", result.toString());

        result.addParameter("ns1.test");
        result.addParameter("ns2.test");
        assertEquals("WARNING\tDELEGATION:NS-COUNT\tcheckdelegation.delegation.ns_count.warning [ns1.test, ns2.test]",
                result.toString());

        assertEquals("OK\tSOA:GET-SOA", new Result("SOA:GET-SOA", 0).toString());
        assertEquals("INFO\tX", new Result("X", 1).toString());
        assertEquals("ERROR\tX", new Result("X", 3).toString());
        assertEquals("FATAL\tX", new Result("X", 4).toString());
    }

    @Test
    public void serialisationKeepsAllButTheDnsAnswer() throws Exception {
        // Severity 4 prints as FATAL, from Severity's table.
        Result result = new Result("DNSSEC:DS-TO-KEY", 4, "checkdelegation.dnssec.ds_to_key.missing");
        result.addParameter("9506");
        // A DNS answer is set so the round trip can show it is dropped: it comes back null while
        // name, severity, description and parameters are kept.
        result.setDnsanswer(new Message());

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(result);
        }
        Result read;
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            read = (Result) in.readObject();
        }

        assertEquals("DNSSEC:DS-TO-KEY", read.getTestname());
        assertEquals(4, read.getSeverity());
        assertEquals("checkdelegation.dnssec.ds_to_key.missing", read.getDescription());
        assertEquals(Arrays.asList("9506"), read.getParameters());
        assertNull(read.getDnsanswer());
    }
}
