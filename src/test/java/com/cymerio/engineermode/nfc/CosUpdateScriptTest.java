package com.cymerio.engineermode.nfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.os.Looper;
import android.os.Parcel;

import com.cymerio.engineermode.SystemAppTest;
import com.vivo.ese.cosupdate.CosUpdateUtils;
import com.welrotec.handsetdev.se.script.extension.ESIMPatchScriptSequenceResult;
import com.welrotec.handsetdev.se.script.extension.ESIMPatchScriptWorkerReport;
import com.welrotec.handsetdev.se.script.extension.ESIMPatchScriptWorkerReportSequenceResult;

import org.junit.After;
import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import standin.SecureElementStandIn;

/**
 * The script engines as the COS update manager runs them (CosUpdateUtils.updateCos): the
 * multiscript file (format 1.2) in the app's files, the platform id and COS version read from the
 * eSE's FE and FD tags, the eSIM patch script (format 2.0) of the platform and version, and its
 * worker's report.
 */
public class CosUpdateScriptTest extends SystemAppTest {
    private static final String PLATFORM = "0102030405060708090A0B0C0D0E0F101112131415";
    private static final String SELECT_ACTIVATE = "00A4040009A000000030FF555001";
    private static final String SELECT_PATCH = "00A404000FA00000001810010801000000BAFE02";
    private static final String PATCH = "80E2900003DF2001";
    private static final String COMMIT = "80E2000000";
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    @After
    public void noTable() {
        worker.shutdownNow();
        System.clearProperty(SecureElementStandIn.APDUS_PROPERTY);
    }

    /** The eSE at COS version 0001 (0002 once patched); patchResponse answers the patch APDU. */
    private static void ese(String patchResponse) throws Exception {
        String table = SELECT_ACTIVATE + "\t9000\n80CA00FE00\tFE15" + PLATFORM + "9000\n"
                + SELECT_PATCH + "\t9000\n80CA00FD00\tFD04000100009000\n80CA00FD00\tFD04000200009000\n"
                + PATCH + "\t" + patchResponse + "\n" + COMMIT + "\t9000\n";
        File file = File.createTempFile("scripts", ".txt");
        file.deleteOnExit();
        try (FileWriter out = new FileWriter(file)) {
            out.write(table);
        }
        System.setProperty(SecureElementStandIn.APDUS_PROPERTY, file.getPath());
    }

    private static String script(String apdu) {
        String xml = "<script format=\"2.0\"><description>COS 0001 to 0002</description>"
                + "<context><protocol>apdu</protocol></context>"
                + "<init><switch-open><aid>A00000001810010801000000BAFE02</aid>"
                + "<response onMatch=\"patch\">90 00</response></switch-open></init>"
                + "<sequence name=\"patch\" onSuccess=\"commit\"><transmit><send>" + apdu + "</send>"
                + "<receive>9000</receive></transmit></sequence>"
                + "<sequence name=\"commit\"><transmit><send>" + COMMIT + "</send><receive>9000</receive></transmit>"
                + "<close/></sequence></script>";
        return Base64.getEncoder().encodeToString(xml.getBytes(StandardCharsets.UTF_8));
    }

    /** The COS update file: a script of another platform first, then the phone's. */
    private void cosUpdateFile() throws Exception {
        try (FileWriter out = new FileWriter(new File(app.getFilesDir(), "COSUpdate.xml"))) {
            out.write(cosUpdateXml());
        }
    }

    private static String cosUpdateXml() {
        String manifest = "<GTOScriptManifest gtoScriptName=\"%s\" gtoScriptVersion=\"1\">"
                + "<SEOrigin platformId_FE=\"%s\" patchVersion_FD=\"0001\"/></GTOScriptManifest>";
        String xml = "<COSUpdate format=\"1.2\" version=\"1\"><MultiScript><Description>COS patches</Description>"
                + "<Metadata>" + String.format(manifest, "other", "FF" + PLATFORM.substring(2))
                + String.format(manifest, "phone", PLATFORM.toLowerCase()) + "</Metadata>"
                + "<GTOScript name=\"other\" updateType=\"patch\" compression=\"no\">" + script("80E2900003DF2002") + "</GTOScript>"
                + "<GTOScript name=\"phone\" updateType=\"patch\" compression=\"no\">" + script(PATCH) + "</GTOScript>"
                + "</MultiScript></COSUpdate>";
        return xml;
    }

    /** updateCos off the main thread (it waits for OMAPI's service) while the main thread runs. */
    private int updateCos() throws Exception {
        return updateCos(app);
    }

    private int updateCos(Context context) throws Exception {
        Future<Integer> result = worker.submit(() -> CosUpdateUtils.updateCos(context));
        for (int i = 0; i < 3000 && !result.isDone(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        return result.get();
    }

    @Test
    public void updateRunsThePhonesPatchScriptAndChecksTheNewVersion() throws Exception {
        cosUpdateFile();
        ese("9000");
        assertEquals(1, updateCos());
        assertEquals(String.join(",", SELECT_ACTIVATE, "80CA00FE00", SELECT_PATCH, "80CA00FD00",
                SELECT_PATCH, PATCH, COMMIT, SELECT_PATCH, "80CA00FD00"),
                String.join(",", SecureElementStandIn.sent()));
    }

    @Test
    public void aRefusedPatchApduFailsTheUpdate() throws Exception {
        cosUpdateFile();
        ese("6A80");
        assertEquals(-1, updateCos());
        assertFalse(SecureElementStandIn.sent().contains(COMMIT));

        // A file that is no multiscript patch: no update, and the eSE is not asked.
        try (FileWriter out = new FileWriter(new File(app.getFilesDir(), "COSUpdate.xml"))) {
            out.write("<COSUpdate format=\"2.0\" version=\"1\"/>");
        }
        int sent = SecureElementStandIn.sent().size();
        assertEquals(-1, updateCos());
        assertEquals(sent, SecureElementStandIn.sent().size());
    }

    @Test
    public void anUpdatedAssetReplacesTheOlderCopy() throws Exception {
        // The copy that an earlier version of the app left: no script fits this eSE.
        try (FileWriter out = new FileWriter(new File(app.getFilesDir(), "COSUpdate.xml"))) {
            out.write("<COSUpdate format=\"2.0\" version=\"1\"/>");
        }
        // The updated app's asset, as an APK that holds only it.
        File apk = File.createTempFile("scripts", ".apk");
        apk.deleteOnExit();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/COSUpdate.xml"));
            zip.write(cosUpdateXml().getBytes(StandardCharsets.UTF_8));
        }
        AssetManager assets = AssetManager.class.getConstructor().newInstance();
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, apk.getPath());
        ese("9000");
        assertEquals(1, updateCos(new ContextWrapper(app) {
            @Override
            public AssetManager getAssets() {
                return assets;
            }
        }));
    }

    @Test
    public void workerReportKeepsItsResultsThroughAParcel() {
        ESIMPatchScriptWorkerReport report = new ESIMPatchScriptWorkerReport();
        report.setInitSequenceResult(ESIMPatchScriptSequenceResult.Passed);
        report.addSequenceResult("A", ESIMPatchScriptSequenceResult.NotApplicable, "onError", "B");
        report.addSequenceResult("B", ESIMPatchScriptSequenceResult.Failed, null, null);
        Parcel parcel = Parcel.obtain();
        report.writeToParcel(parcel, 0);
        parcel.writeInt(7);
        parcel.setDataPosition(0);
        ESIMPatchScriptWorkerReport read = ESIMPatchScriptWorkerReport.CREATOR.createFromParcel(parcel);
        StringBuilder results = new StringBuilder(String.valueOf(read.getInitSequenceResult()));
        for (ESIMPatchScriptWorkerReportSequenceResult result : read.getSequenceResultList()) {
            results.append(',').append(result.getSequenceName()).append(' ').append(result.getSequenceResult())
                    .append(' ').append(result.getAttributeForNextSequenceSelection()).append(' ')
                    .append(result.getNextScriptSequenceName());
        }
        assertEquals("Passed,A NotApplicable onError B,B Failed null null", results.toString());
        // A result that this version does not know (the 7 after the report) reads as Unknown.
        assertEquals(ESIMPatchScriptSequenceResult.Unknown, ESIMPatchScriptWorkerReport.CREATOR.createFromParcel(parcel)
                .getInitSequenceResult());
        parcel.recycle();
    }
}
