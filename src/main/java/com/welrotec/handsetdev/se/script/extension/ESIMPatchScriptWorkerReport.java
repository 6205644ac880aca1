package com.welrotec.handsetdev.se.script.extension;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * <b>Role: Report Description for the eSIM Patch Script Worker.</b>
 * <ul>
 * <li> Report provided by the eSIM Patch Script Worker.</li>
 * </ul>
 * <br/><br/>
 */
public class ESIMPatchScriptWorkerReport implements Parcelable {

    /**
     * Starts as Unknown with an empty list, so a report with nothing recorded can still be
     * parcelled.
     */
    private ESIMPatchScriptSequenceResult _scriptInitSequenceResult = ESIMPatchScriptSequenceResult.Unknown;
    private List<ESIMPatchScriptWorkerReportSequenceResult> _scriptSequenceResultList = new ArrayList<ESIMPatchScriptWorkerReportSequenceResult>();

    public ESIMPatchScriptWorkerReport() {
    }

    /**
     * Read order must match writeToParcel: the init result ordinal first, then the typed list. An
     * unmatched ordinal becomes Unknown through the helper, so a bad value does not throw here.
     */
    protected ESIMPatchScriptWorkerReport(Parcel in) {
        int scriptInitSequenceResultOrdinalValue = in.readInt();
        _scriptInitSequenceResult = ESIMPatchScriptSequenceResultHelper.getESIMPatchScriptSequenceResult(scriptInitSequenceResultOrdinalValue);

        // Makes sure readTypedList fills a list holding only parcelled entries.
        _scriptSequenceResultList.clear();
        in.readTypedList(_scriptSequenceResultList, ESIMPatchScriptWorkerReportSequenceResult.CREATOR);
    }

    /**
     * Set the result of the init sequence
     *
     * @param scriptSequenceResult result of the init sequence
     */
    public void setInitSequenceResult(ESIMPatchScriptSequenceResult scriptSequenceResult) {
        _scriptInitSequenceResult = scriptSequenceResult;
    }

    /**
     * Get the result of the init sequence
     *
     * @return ESIMPatchScriptSequenceResult result of the init sequence
     */
    public ESIMPatchScriptSequenceResult getInitSequenceResult() {
        return _scriptInitSequenceResult;
    }

    /**
     * Add a sequence result to the report
     *
     * @param sequenceName                    string, name of the sequence
     * @param scriptSequenceResult            ESIMPatchScriptSequenceResult, result of the sequence
     * @param attributeForNextSequenceName    string, name of the attribute use for the selection of next sequence)
     * @param nextScriptSequenceName          string, name of the next sequence (can be null if NA)
     */
    public void addSequenceResult(String sequenceName, ESIMPatchScriptSequenceResult scriptSequenceResult, String attributeForNextSequenceName, String nextScriptSequenceName) {
        // Entries are appended in call order, and that order is kept through parcelling.
        ESIMPatchScriptWorkerReportSequenceResult seqRes = new ESIMPatchScriptWorkerReportSequenceResult(sequenceName, scriptSequenceResult, attributeForNextSequenceName, nextScriptSequenceName);
        _scriptSequenceResultList.add(seqRes);
    }

    /**
     * Get List of the sequence result of the script
     *
     * @return List of ESIMPatchScriptWorkerReportSequenceResult
     */
    public List<ESIMPatchScriptWorkerReportSequenceResult> getSequenceResultList() {
        // Returns the live list, so callers that modify it change the report.
        return _scriptSequenceResultList;
    }

    public static final Parcelable.Creator<ESIMPatchScriptWorkerReport> CREATOR = new Parcelable.Creator<ESIMPatchScriptWorkerReport>() {
        @Override
        public ESIMPatchScriptWorkerReport createFromParcel(Parcel source) {
            return new ESIMPatchScriptWorkerReport(source);
        }

        @Override
        public ESIMPatchScriptWorkerReport[] newArray(int size) {
            return new ESIMPatchScriptWorkerReport[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The init result must be non-null here; after setInitSequenceResult(null), ordinal()
        // throws.
        dest.writeInt(_scriptInitSequenceResult.ordinal());
        dest.writeTypedList(_scriptSequenceResultList);
    }

}
