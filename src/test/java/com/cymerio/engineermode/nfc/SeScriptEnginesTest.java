package com.cymerio.engineermode.nfc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.welrotec.handsetdev.hdlib.convertor.DatatypeConverter;
import com.welrotec.handsetdev.hdlib.tlv.InvalidTLVException;
import com.welrotec.handsetdev.hdlib.tlv.TLV;
import com.welrotec.handsetdev.hdlib.tlv.TLVParser;
import com.welrotec.handsetdev.se.core.ESIMPatchScriptException;
import com.welrotec.handsetdev.se.core.ILogPatcher;
import com.welrotec.handsetdev.se.core.semedia.AbstractSEMedia;
import com.welrotec.handsetdev.se.core.semedia.ISEMediaListener;
import com.welrotec.handsetdev.se.core.semedia.SEMediaException;
import com.welrotec.handsetdev.se.multiscript.IMultiscriptPatch;
import com.welrotec.handsetdev.se.multiscript.IMultiscriptPatchScript;
import com.welrotec.handsetdev.se.multiscript.MultiscriptPatchException;
import com.welrotec.handsetdev.se.multiscript.MultiscriptPatchFileFormat;
import com.welrotec.handsetdev.se.multiscript.MultiscriptPatchFileNotFoundException;
import com.welrotec.handsetdev.se.multiscript.MultiscriptPatchLoader;
import com.welrotec.handsetdev.se.multiscript.ScriptType;
import com.welrotec.handsetdev.se.script.ESIMPatchScript;
import com.welrotec.handsetdev.se.script.ESIMPatchScriptCommandTransmitApdu;
import com.welrotec.handsetdev.se.script.ESIMPatchScriptFileFormat;
import com.welrotec.handsetdev.se.script.ESIMPatchScriptLoader;
import com.welrotec.handsetdev.se.script.ESIMPatchScriptUtil;
import com.welrotec.handsetdev.se.script.ESIMPatchScriptWorker;
import com.welrotec.handsetdev.se.script.ESIMPatchScriptWorkerException;
import com.welrotec.handsetdev.se.script.ESIMXMLPatchScriptDuplicateSequenceNameException;
import com.welrotec.handsetdev.se.script.extension.ESIMPatchScriptWorkerReport;
import com.welrotec.handsetdev.se.script.extension.ESIMPatchScriptWorkerReportSequenceResult;
import com.welrotec.handsetdev.se.script.extension.ESIMXMLPatchScriptInvalidFileException;
import com.welrotec.handsetdev.se.script.extension.IESIMPatchScriptWorkerCallback;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The script engines through their own public calls (plain JUnit): the eSIM patch script
 * loader with its formats 1.x and 2.x, the worker with its report and callbacks, the multiscript
 * patch loader with its formats 1.1 and 1.2, and the TLV parser.
 */
public class SeScriptEnginesTest {
    private static final ILogPatcher LOG = (ILogPatcher) Proxy.newProxyInstance(ILogPatcher.class.getClassLoader(),
            new Class<?>[] {ILogPatcher.class}, (proxy, method, args) -> null);
    private final List<String> events = new ArrayList<>();
    private ESIMPatchScriptWorkerReport report;
    /** Records each callback as "Name firstArgument"; keeps the final report. */
    private final IESIMPatchScriptWorkerCallback callback = (IESIMPatchScriptWorkerCallback) Proxy.newProxyInstance(
            IESIMPatchScriptWorkerCallback.class.getClassLoader(), new Class<?>[] {IESIMPatchScriptWorkerCallback.class},
            (proxy, method, args) -> {
                events.add(method.getName().substring("scriptWorkerCallback".length()) + (args == null ? "" : " " + args[0]));
                if (args != null && args.length == 2 && args[1] instanceof ESIMPatchScriptWorkerReport) {
                    report = (ESIMPatchScriptWorkerReport) args[1];
                }
                return null;
            });

    /** The card: answers each APDU from its table (6D00 when absent); "open:AID" answers the opening. */
    private static class Card extends AbstractSEMedia {
        final Map<String, String> table = new HashMap<>();
        final List<String> sent = new ArrayList<>();

        Card(String... pairs) {
            super(LOG);
            for (int i = 0; i < pairs.length; i += 2) {
                table.put(pairs[i], pairs[i + 1]);
            }
            _isInitialized = true;
        }

        @Override
        public void initialize(Context context, Map<String, String> parameters) {
            _isInitialized = true;
        }

        @Override
        public String openConnection(String aid) throws SEMediaException {
            sent.add("open:" + aid);
            if (!table.containsKey("open:" + aid)) {
                throw new SEMediaException("no applet " + aid);
            }
            _isConnected = true;
            return table.get("open:" + aid);
        }

        @Override
        public void closeConnection() {
            sent.add("close");
            _isConnected = false;
        }

        @Override
        public void reset() {
            _isConnected = false;
        }

        @Override
        public String transmitApdu(String capdu) {
            sent.add(capdu);
            return table.getOrDefault(capdu, "6D00");
        }

        @Override
        public void destroy() {
        }

        @Override
        public void setSEMediaListener(ISEMediaListener listener) {
        }
    }

    private static InputStream in(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    private static ESIMPatchScript load(String xml) throws Exception {
        return new ESIMPatchScriptLoader(LOG).loadXMLPatch(in(xml), false);
    }

    /** A format 2.0 script with this context, init and sequences. */
    private static String v2(String context, String init, String sequences) {
        return "<script format=\"2.0\"><description>d</description><context>" + context + "</context><init>"
                + init + "</init>" + sequences + "</script>";
    }

    private static final String APDU = "<protocol>apdu</protocol>";

    /** The messages of an exception and of its causes. */
    private static String messages(Throwable e) {
        StringBuilder sb = new StringBuilder();
        for (Throwable t = e; t != null; t = t.getCause()) {
            sb.append(t.getMessage()).append(" / ");
        }
        return sb.toString();
    }

    private static void refused(String xml, String message) throws Exception {
        try {
            load(xml);
            fail("loaded: " + xml);
        } catch (ESIMPatchScriptException e) {
            assertTrue(messages(e), messages(e).contains(message));
        }
    }

    private static String results(ESIMPatchScriptWorkerReport report) {
        StringBuilder sb = new StringBuilder(String.valueOf(report.getInitSequenceResult()));
        for (ESIMPatchScriptWorkerReportSequenceResult result : report.getSequenceResultList()) {
            sb.append(',').append(result.getSequenceName()).append(' ').append(result.getSequenceResult())
                    .append(' ').append(result.getAttributeForNextSequenceSelection())
                    .append(' ').append(result.getNextScriptSequenceName());
        }
        return sb.toString();
    }

    @Test
    public void format1xScriptRunsInitSwitchAndTheSequencesItRoutesTo() throws Exception {
        ESIMPatchScript script = load("<script format=\"1.0.2\"><description>d</description>"
                + "<context><maxExecutionSequence>2</maxExecutionSequence></context><init>"
                + "<command><open><aid>A0000001</aid><receive>90 00</receive></open></command>"
                + "<switch-command><switch-transmit-apdu><send>80CA00FD00</send>"
                + "<response onMatch=\"v1\">FD04 0001*</response><response onMatch=\"other\">*</response>"
                + "</switch-transmit-apdu></switch-command></init>"
                + "<sequence name=\"v1\" onSuccess=\"end\" onError=\"\"><command><transmit-apdu loop=\"2\">"
                + "<send>80E20000</send><receive>61??</receive></transmit-apdu></command></sequence>"
                + "<sequence name=\"end\"><command><transmit-apdu verdict=\"NO\"><send>80E30000</send>"
                + "<receive>9000</receive></transmit-apdu></command></sequence>"
                + "<sequence name=\"other\"/></script>");
        Card card = new Card("open:A0000001", "9000", "80CA00FD00", "FD04000102039000", "80E20000", "6110",
                "80E30000", "6A80");

        assertFalse(new ESIMPatchScriptWorker().executeScript(script, card, LOG, callback));
        assertEquals("open:A0000001,80CA00FD00,80E20000,80E20000,80E30000,close", String.join(",", card.sent));
        assertEquals("ExecutionStarted,InitSequenceStarted,CommandStarted Open,CommandTerminated Passed,"
                + "SwitchCommandStarted Switch transmitApdu,SwitchCommandTerminated Passed,InitSequenceTerminated Passed,"
                + "SequenceStarted v1,CommandStarted TransmitApdu,CommandTerminated Passed,SequenceTerminated Passed,"
                + "SequenceStarted end,CommandStarted TransmitApdu,CommandTerminated Failed,"
                + "SequenceTerminated NotApplicable,ExecutionTerminated true", String.join(",", events));
        // The verdict "no" turns the failure into NotApplicable, which the report does not pass.
        assertEquals("Passed,v1 Passed onSuccess end,end NotApplicable onError null", results(report));
    }

    @Test
    public void workerStopsARepeatedSequenceAndAFailedInit() throws Exception {
        ESIMPatchScript script = load(v2(APDU + "<maxExecutionSequence> 2 </maxExecutionSequence>",
                "<switch-open><aid>A0 00 00 00 02</aid><response onMatch=\"A\">9000</response></switch-open>",
                "<sequence name=\"A\" onError=\"A\"><transmit><send>80E20000</send><receive>9000</receive></transmit></sequence>"));
        Card card = new Card("open:A000000002", "90 00", "80E20000", "6A80");
        assertFalse(new ESIMPatchScriptWorker().executeScript(script, card, LOG, callback));
        assertEquals("open:A000000002,80E20000,80E20000", String.join(",", card.sent));
        assertEquals("Passed,A Failed onError A,A Failed onError A,A Failed null null", results(report));
        assertEquals("ExecutionTerminated false", events.get(events.size() - 1));

        // An applet that does not open fails <init>, and no sequence runs.
        events.clear();
        assertFalse(new ESIMPatchScriptWorker().executeScript(script, new Card(), LOG, callback));
        assertTrue(events.toString(), events.contains("SwitchCommandTerminated Failed"));
        assertEquals("Failed", results(report));

        // The reader must be initialized; the callback is mandatory.
        AbstractSEMedia reader = new Card() {
            @Override
            public boolean isInitialized() {
                return false;
            }
        };
        assertFalse(new ESIMPatchScriptWorker().executeScript(script, reader, LOG, callback));
        assertEquals("Unknown", results(report));
        try {
            new ESIMPatchScriptWorker().executeScript(script, new Card(), LOG, null);
            fail();
        } catch (ESIMPatchScriptWorkerException expected) {
        }
    }

    @Test
    public void format2xTakesOnlyWellFormedScripts() throws Exception {
        String seq = "<sequence name=\"A\"><delay><duration>1</duration></delay></sequence>";
        String open = "<switch-open><aid>A0</aid><response onMatch=\"A\">9000</response></switch-open>";
        ESIMPatchScript script = load(v2(APDU, open, "<sequence name=\"A\"><transmit loop=\"3\" verdict=\"false\">"
                + "<send>00 A4 04 00</send><receive>90 00</receive></transmit></sequence>"));
        ESIMPatchScriptCommandTransmitApdu transmit = (ESIMPatchScriptCommandTransmitApdu)
                script.getPatchScriptSequenceList().get(0).getSequenceCommandList().get(0);
        assertEquals("00A40400 9000 3 false transmit", transmit.getApduCommand() + " " + transmit.getExpectedApduResponse()
                + " " + transmit.getLoopCounter() + " " + transmit.isApplyVerdict() + " " + transmit.getDescription());
        assertTrue(script.isMinimalDataPresent());

        refused(v2(APDU, open + "<delay><duration>1</duration></delay>", seq), "command after a switch command is forbidden");
        refused(v2(APDU, "<delay><duration>1</duration></delay>", seq), "No Switch command");
        refused(v2("<protocol>APDU</protocol>", open, seq), "'APDU' protocol not supported");
        refused(v2(APDU, open, "<sequence name=\"A\"><transmit><send>00A404</send><receive>9000</receive></transmit></sequence>"),
                "<transmit><send> is incorrect");
        refused(v2(APDU, open, "<sequence name=\"A\"><transmit><send>00A4040G</send><receive>9000</receive></transmit></sequence>"),
                "<transmit><send> is incorrect");
        refused(v2(APDU, open, "<sequence name=\"A\"><transmit><send>00A40400</send><receive> </receive></transmit></sequence>"),
                "<receive> node is empty");
        refused(v2(APDU, open, "<sequence name=\"A\"/>"), "one or more valid command");
        refused(v2(APDU, "<switch-transmit><send>80CA00FD00</send><response>9000</response></switch-transmit>", seq),
                "onMatch attribute not found");
        refused("<script format=\"2.0\"><description>d</description><init>" + open + "</init>" + seq + "</script>",
                "<context> node not defined");
        refused(v2(APDU, open, seq).replace("2.0", "3.0"), "Unknown or unsupported XML Script format");
        refused("<script format=\"2.0\">", "Exception detected when loading XML file");
        try {
            load(v2(APDU, open, seq + seq));
            fail();
        } catch (ESIMXMLPatchScriptDuplicateSequenceNameException expected) {
        }
        assertNull(new ESIMPatchScriptLoader(LOG).loadXMLPatch(null, false));
    }

    @Test
    public void format1xRequiresOneSwitchCommandAndKnownCommands() throws Exception {
        String seq = "<sequence name=\"A\"><command><close/></command></sequence>";
        String open = "<switch-command><switch-open><aid>A0</aid><response onMatch=\"A\">9000</response></switch-open></switch-command>";
        String head = "<script format=\"1.0\"><description>d</description><init>";
        assertEquals(1, load(head + open + "</init>" + seq + "</script>").getCountScriptSequence());
        refused(head + "</init>" + seq + "</script>", "<switch-command> node not defined");
        refused(head + open + open + "</init>" + seq + "</script>", "<switch-command> node must be unique");
        refused(head + "<command><reset/></command>" + open + "</init>" + seq + "</script>", "<init><command><reset> not supported");
        refused(head + open + "</init><sequence name=\"A\"><command><open><aid>A0</aid></open></command></sequence></script>",
                "<open> node does not contains <receive>");
        refused(head + "<switch-command><switch-transmit-apdu><send>00</send></switch-transmit-apdu></switch-command></init>"
                + seq + "</script>", "one or more <response>");
    }

    @Test
    public void loaderChecksTheScriptWithTheXsdOfItsFormat() throws Exception {
        File xsd = File.createTempFile("scripts", ".xsd");
        xsd.deleteOnExit();
        try (FileWriter out = new FileWriter(xsd)) {
            out.write("<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\"><xs:element name=\"script\"><xs:complexType>"
                    + "<xs:sequence><xs:any processContents=\"skip\" maxOccurs=\"unbounded\"/></xs:sequence>"
                    + "<xs:attribute name=\"format\" type=\"xs:string\"/></xs:complexType></xs:element></xs:schema>");
        }
        String good = v2(APDU, "<switch-open><aid>A0</aid></switch-open>",
                "<sequence name=\"A\"><close/></sequence>");
        ESIMPatchScriptLoader loader = new ESIMPatchScriptLoader(LOG);
        try {
            loader.loadXMLPatch(in(good), true);
            fail();
        } catch (ESIMPatchScriptException e) {
            assertEquals("XSD fileStream not defined !", e.getMessage());
        }
        loader.setXSDFile(ESIMPatchScriptFileFormat.FORMAT_2_0, new FileInputStream(xsd));
        assertEquals(1, loader.loadXMLPatch(in(good), true).getCountScriptSequence());
        loader.setXSDFile(ESIMPatchScriptFileFormat.FORMAT_2_0, new FileInputStream(xsd));
        try {
            loader.loadXMLPatch(in(good.replace("script", "patch")), true);
            fail();
        } catch (ESIMXMLPatchScriptInvalidFileException e) {
            assertTrue(messages(e), messages(e).contains("not compliant with XSD"));
        }
    }

    @Test
    public void unusedSequencesAreThoseTheSwitchOpenNeverReaches() throws Exception {
        ESIMPatchScript script = load(v2(APDU, "<switch-open><aid>A0</aid><response onMatch=\"A\">9000</response></switch-open>",
                "<sequence name=\"A\" onSuccess=\"B\"><close/></sequence><sequence name=\"B\" onError=\"A\"><close/></sequence>"
                        + "<sequence name=\"C\" onSuccess=\"A\"><close/></sequence><sequence name=\"D\"><close/></sequence>"));
        assertEquals(Arrays.asList("C", "D"), new ESIMPatchScriptUtil().getUnusedSequenceNameList(script));
    }

    @Test
    public void unusedSequencesAreThoseTheSwitchTransmitNeverReaches() throws Exception {
        ESIMPatchScript script = load(v2(APDU, "<switch-transmit><send>80CA00FD00</send><response onMatch=\"A\">9000</response></switch-transmit>",
                "<sequence name=\"A\" onSuccess=\"B\"><close/></sequence><sequence name=\"B\"><close/></sequence>"
                        + "<sequence name=\"C\"><close/></sequence>"));
        assertEquals(Arrays.asList("C"), new ESIMPatchScriptUtil().getUnusedSequenceNameList(script));
    }

    private static IMultiscriptPatch loadMultiscript(String xml) throws MultiscriptPatchException {
        MultiscriptPatchLoader loader = new MultiscriptPatchLoader(null);
        loader.setMultiscriptPatchSystemCall(value -> Base64.getDecoder().decode(value));
        return loader.load(in(xml), false);
    }

    private static void refusedMultiscript(String xml, String message) {
        try {
            loadMultiscript(xml);
            fail("loaded: " + xml);
        } catch (MultiscriptPatchException e) {
            assertTrue(messages(e), messages(e).contains(message));
        }
    }

    private static String manifest12(String name, String inner) {
        return "<GTOScriptManifest gtoScriptName=\"" + name + "\" gtoScriptVersion=\"1\">" + inner + "</GTOScriptManifest>";
    }

    private static String multiscript12(String manifests, String scripts) {
        return "<M format=\" 1.2 \" version=\"1\"><MultiScript><Description>d</Description><Metadata>" + manifests
                + "</Metadata>" + scripts + "</MultiScript></M>";
    }

    @Test
    public void multiscriptFormat11ReadsScriptsMetadataAndSignature() throws Exception {
        String manifest = "<GTOScriptManifest gtoScriptName=\"%s\" gtoScriptVersion=\"%s\"><Description>%s</Description>"
                + "<SEVersionOrigin>%s</SEVersionOrigin></GTOScriptManifest>";
        String xml = "<M format=\"1.1\" version=\"3\"><MultiScript><Description> patches </Description><Metadata>"
                + String.format(manifest, "a", "1.0", "first", "0001") + String.format(manifest, "b", "2.0", "second", "0002")
                + "</Metadata><GTOScript name=\"b\" updateType=\" Patch\" compression=\"yes\">Yg==</GTOScript>"
                + "<GTOScript name=\"a\" updateType=\"patch\" compression=\"No\">YQ==</GTOScript></MultiScript>"
                + "<CustomerSignature algo=\"RSA\">ignored</CustomerSignature></M>";
        IMultiscriptPatch patch = loadMultiscript(xml);
        assertEquals(MultiscriptPatchFileFormat.FORMAT_1_1 + " 3 patches 2 RSA ", patch.getFormat() + " " + patch.getVersion()
                + " " + patch.getDescription() + " " + patch.getCountScript() + " " + patch.getCustomerSignature().getSignatureAlgo()
                + " " + patch.getCustomerSignature().getSignatureValue());
        IMultiscriptPatchScript first = patch.getScript(0);
        assertEquals("b PATCH true 2.0 second 0002", first.getScriptName() + " " + first.getScriptType() + " "
                + first.isScriptCompressed() + " " + first.getMetadata().getScriptVersion() + " "
                + first.getMetadata().getScriptDescription() + " " + first.getMetadata().getSEOrigin().getPatchVersion());
        assertArrayEquals("b".getBytes(), first.getScriptContent());
        assertFalse(patch.getScript(1).isScriptCompressed());

        refusedMultiscript(xml.replaceAll("<CustomerSignature.*</CustomerSignature>", ""), "<CustomerSignature> node not defined");
        refusedMultiscript(xml.replace("Patch", "full"), "Only 'updateType'='patch' is supported");
        refusedMultiscript(xml.replace("\"yes\"", "\"1\""), "not compliant with boolean type");
        refusedMultiscript(xml.replace("<Description>first</Description>", ""), "<Description> is not defined");
        try {
            new MultiscriptPatchLoader(null).load(in(xml), false);
            fail();
        } catch (MultiscriptPatchException e) {
            assertTrue(messages(e), messages(e).contains("MultiscriptPatchSystemCall component not configured"));
        }
    }

    @Test
    public void multiscriptLoaderChecksEachLoadWithTheXsdOfItsFormat() throws Exception {
        File xsd = File.createTempFile("scripts", ".xsd");
        xsd.deleteOnExit();
        try (FileWriter out = new FileWriter(xsd)) {
            out.write("<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\"><xs:element name=\"M\"><xs:complexType>"
                    + "<xs:sequence><xs:any processContents=\"skip\" maxOccurs=\"unbounded\"/></xs:sequence>"
                    + "<xs:anyAttribute processContents=\"skip\"/></xs:complexType></xs:element></xs:schema>");
        }
        String xml = multiscript12(manifest12("a", "<SEOrigin platformId_FE=\"AB\" patchVersion_FD=\"0003\"/>"),
                "<GTOScript name=\"a\" updateType=\"patch\" compression=\"false\">YQ==</GTOScript>");
        MultiscriptPatchLoader loader = new MultiscriptPatchLoader(null);
        loader.setMultiscriptPatchSystemCall(value -> Base64.getDecoder().decode(value));
        loader.setXSDFile(MultiscriptPatchFileFormat.FORMAT_1_2, new FileInputStream(xsd));
        assertEquals(1, loader.load(in(xml), true).getCountScript());
        // The same loader checks the next file too, also after the factory setting changes.
        assertEquals(1, loader.load(in(xml), true).getCountScript());
        loader.setUsingDefaultW3CXSDConfiguration(false);
        assertEquals(1, loader.load(in(xml), true).getCountScript());
    }

    @Test
    public void multiscriptFormat12ReadsOriginAndConstraints() throws Exception {
        String script = "<GTOScript name=\"a\" updateType=\"patch\" compression=\"false\">YQ==</GTOScript>";
        IMultiscriptPatch patch = loadMultiscript(multiscript12(manifest12("a",
                "<SEOrigin platformId_FE=\"AB\" patchVersion_FD=\"0003\" customerId_FC=\"C1\"/><Memory RAM=\"512\" NVM=\"2048\"/>"
                        + "<SEReset beforeExecution=\" YES \" afterExecution=\"true\"/>"), script));
        assertEquals(MultiscriptPatchFileFormat.FORMAT_1_2, patch.getFormat());
        assertNull(patch.getCustomerSignature());
        IMultiscriptPatchScript a = patch.getScript(0);
        assertEquals(ScriptType.PATCH, a.getScriptType());
        assertEquals("AB 0003 C1 512 2048 true false null", a.getMetadata().getSEOrigin().getPlatformId() + " "
                + a.getMetadata().getSEOrigin().getPatchVersion() + " " + a.getMetadata().getSEOrigin().getCustomerId() + " "
                + a.getMetadata().getMemoryConstraint().getNeededRAMMemory() + " "
                + a.getMetadata().getMemoryConstraint().getNeededNVMMemory() + " "
                + a.getMetadata().getSEResetConstraint().getSEResetBeforeExecution() + " "
                + a.getMetadata().getSEResetConstraint().getSEResetAfterExecution() + " "
                + a.getMetadata().getScriptDescription());

        String origin = "<SEOrigin platformId_FE=\"AB\" patchVersion_FD=\"0003\"/>";
        refusedMultiscript(multiscript12(manifest12("a", ""), script), "<SEOrigin> is not defined");
        refusedMultiscript(multiscript12(manifest12("a", "<SEOrigin platformId_FE=\"AB\"/>"), script), "'patchVersion_FD' attribute not present");
        refusedMultiscript(multiscript12(manifest12("a", origin) + manifest12("b", origin), script), "is not equal");
        refusedMultiscript(multiscript12(manifest12("b", origin), script), "Script 'a' present inside <GTOScript> not present on <Metadata>");
        refusedMultiscript(multiscript12(manifest12("a", origin), script).replace(" version=\"1\"", ""), "multiscript version not defined");
        refusedMultiscript(multiscript12(manifest12("a", origin), script).replace("1.2", "2.0"), "Unknown or unsupported XML Multiscript format");
        try {
            new MultiscriptPatchLoader(null).load(null, false);
            fail();
        } catch (MultiscriptPatchFileNotFoundException expected) {
        }
    }

    @Test
    public void tlvParserFindsOneAndTwoByteTagsUpToThePadding() throws Exception {
        TLVParser parser = new TLVParser("0102AABB" + "FF2101CC" + "FD0400010000" + "00" + "FE0111");
        assertEquals("00010000", DatatypeConverter.printHexBinary(parser.getTLV(0xFD).getValue()));
        assertEquals("CC", DatatypeConverter.printHexBinary(parser.getTLV("0xFF21").getValue()));
        assertEquals(2, parser.getTLV("01").getLength());
        assertNull(parser.getTLV(0xFE));
        assertNull(new TLVParser((String) null).getTLV(0xFD));
        for (String broken : new String[] {"FD0400", "FF", "FD"}) {
            try {
                new TLVParser(broken).getTLV(0xFE);
                fail(broken);
            } catch (InvalidTLVException expected) {
            }
        }

        byte[] value = new byte[300];
        byte[] tlv = new TLV(0xFF21, value).getTLV();
        assertEquals("FF2182012C", DatatypeConverter.printHexBinary(Arrays.copyOf(tlv, 5)));
        assertEquals(305, tlv.length);
        assertEquals("5781C8", DatatypeConverter.printHexBinary(Arrays.copyOf(new TLV(0x57, new byte[200]).getTLV(), 3)));
        assertEquals("FD0401020304", DatatypeConverter.printHexBinary(new TLV(0xFD, new byte[] {1, 2, 3, 4}).getTLV()));
    }
}
