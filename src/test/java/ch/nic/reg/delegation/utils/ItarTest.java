/*
 * Tests Itar, which reads trust anchors from an XML file or fetches them, and exposes the zone
 * serial, the DS records and a summary string. The local parse, the fetch, the saved copy and main
 * are each checked against World's anchors.xml or a file written here. main prints to System.out,
 * which the last test captures.
 */
package ch.nic.reg.delegation.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import ch.nic.reg.delegation.World;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xbill.DNS.DSRecord;
import org.xbill.DNS.Name;
import org.xbill.DNS.utils.base16;

@RunWith(RobolectricTestRunner.class)
public class ItarTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void parsesALocalAnchorsFile() throws Exception {
        // Two DS entries lie directly under the root zone and one inside a delegation. Only the
        // delegation's entry is kept, hence "entrys: 1" and the owner test.
        File file = folder.newFile("anchors.xml");
        Files.writeString(file.toPath(), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<trustanchors>\n"
                + "<zone name=\".\" serial=\"2010061501\">\n"
                + "  <ds keytag=\"1\" algorithm=\"5\" digesttype=\"1\" id=\"0\"><digest>00</digest></ds>\n"
                + "  <delegation type=\"local\" name=\"test\" id=\"1\">\n"
                + "    <ds keytag=\"13129\" algorithm=\"5\" digesttype=\"1\" id=\"1\">\n"
                + "      <digest>6EFD39A34E1AFBCE29BB72FCBD8F82707B96EDF3</digest>\n"
                + "    </ds>\n  </delegation>\n"
                + "  <ds keytag=\"2\" algorithm=\"5\" digesttype=\"1\" id=\"2\"><digest>00</digest></ds>\n"
                + "</zone>\n</trustanchors>\n");

        Itar itar = new Itar(file.getPath());

        assertEquals(2010061501, itar.getSerial());
        assertEquals("serial: 2010061501 entrys: 1", itar.toString());
        DSRecord ds = itar.getDs().get(0);
        assertEquals(Name.fromString("test."), ds.getName());
        // The keytag, algorithm and digesttype attributes map to footprint, algorithm and digest
        // ID, and the hex digest text becomes the raw digest bytes.
        assertEquals(13129, ds.getFootprint());
        assertEquals(5, ds.getAlgorithm());
        assertEquals(1, ds.getDigestID());
        assertArrayEquals(base16.fromString("6EFD39A34E1AFBCE29BB72FCBD8F82707B96EDF3"), ds.getDigest());
    }

    @Test
    public void downloadsTheAnchors() throws Exception {
        // The no-argument constructor fetches the anchors, which here hold two DS records for
        // test., both with the KSK's footprint.
        Itar itar = new Itar();
        int ksk = World.key(true).getFootprint();
        assertEquals(2, itar.getDs().size());
        for (DSRecord ds : itar.getDs()) {
            assertEquals(Name.fromString("test."), ds.getName());
            assertEquals(ksk, ds.getFootprint());
        }

        File file = new File(folder.getRoot(), "anchors.xml");
        // The saved file must equal World's anchors.xml byte for byte, and parsing it must give
        // the same summary as the fetched anchors.
        Itar.download(file);
        assertArrayEquals(Files.readAllBytes(World.file("anchors.xml").toPath()), Files.readAllBytes(file.toPath()));
        assertEquals(itar.toString(), new Itar(file).toString());
    }

    @Test
    public void mainPrintsTheSerialAndTheDSRecords() throws Exception {
        PrintStream stdout = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Autoflush writes each line through at once. The finally block restores the real
        // System.out even if main throws.
        System.setOut(new PrintStream(out, true));
        try {
            Itar.main(new String[0]);
        } finally {
            System.setOut(stdout);
        }

        List<DSRecord> ds = new Itar(World.file("anchors.xml")).getDs();
        // main prints the summary line, then each DS record, one per line.
        assertEquals(new Itar(World.file("anchors.xml")) + "\n" + ds.get(0) + "\n" + ds.get(1) + "\n", out.toString());
    }
}
