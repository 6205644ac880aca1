/*
 * Holds one sequence's outcome for the worker report: its name, its result, the attribute used to
 * pick the next sequence and that next sequence's name, set once in a constructor and read through
 * getters. It is passed as a Parcelable, writing the three strings and then the result's ordinal,
 * and the Parcel constructor must read them back in that exact order.
 */
package com.welrotec.handsetdev.se.script.extension;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * <b>Role: Report Description.</b>
 * <ul>
 * <li> Component of the ESIMPatchScriptWorkerReport.</li>
 * </ul>
 * <br/><br/>
 */
public class ESIMPatchScriptWorkerReportSequenceResult implements Parcelable {

    private String _sequenceName;
    private String _attributeForNextSequenceSelection;
    private ESIMPatchScriptSequenceResult _scriptSequenceResult;
    private String _nextScriptSequenceName;

    /**
     * Package-private, so instances are built from within this package, as
     * ESIMPatchScriptWorkerReport.addSequenceResult does; the parameter order differs from the
     * field order used in the parcel.
     */
    ESIMPatchScriptWorkerReportSequenceResult(String sequenceName, ESIMPatchScriptSequenceResult scriptSequenceResult, String attributeForNextSequenceSelection, String nextScriptSequenceName) {
        _sequenceName = sequenceName;
        _attributeForNextSequenceSelection = attributeForNextSequenceSelection;
        _scriptSequenceResult = scriptSequenceResult;
        _nextScriptSequenceName = nextScriptSequenceName;
    }

    public String getSequenceName() {
        return _sequenceName;
    }

    public String getAttributeForNextSequenceSelection() {
        return _attributeForNextSequenceSelection;
    }

    public String getNextScriptSequenceName() {
        return _nextScriptSequenceName;
    }

    public ESIMPatchScriptSequenceResult getSequenceResult() {
        return _scriptSequenceResult;
    }

    public static final Parcelable.Creator<ESIMPatchScriptWorkerReportSequenceResult> CREATOR = new Parcelable.Creator<ESIMPatchScriptWorkerReportSequenceResult>() {
        @Override
        public ESIMPatchScriptWorkerReportSequenceResult createFromParcel(Parcel source) {
            return new ESIMPatchScriptWorkerReportSequenceResult(source);
        }

        @Override
        public ESIMPatchScriptWorkerReportSequenceResult[] newArray(int size) {
            return new ESIMPatchScriptWorkerReportSequenceResult[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(_sequenceName);
        dest.writeString(_attributeForNextSequenceSelection);
        dest.writeString(_nextScriptSequenceName);
        // The result goes last as an int ordinal, and a null _scriptSequenceResult would throw
        // NullPointerException here.
        dest.writeInt(_scriptSequenceResult.ordinal());
    }

    protected ESIMPatchScriptWorkerReportSequenceResult(Parcel in) {
        _sequenceName = in.readString();
        _attributeForNextSequenceSelection = in.readString();
        _nextScriptSequenceName = in.readString();

        int scriptSequenceResultOrdinalValue = in.readInt();
        // Decoded through the helper, so an ordinal that no constant has becomes Unknown instead
        // of throwing.
        _scriptSequenceResult = ESIMPatchScriptSequenceResultHelper.getESIMPatchScriptSequenceResult(scriptSequenceResultOrdinalValue);
    }
}
