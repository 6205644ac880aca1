/*
 * Makes the three result values passable through an Android Parcel by writing each constant as its
 * ordinal int and rebuilding it by indexing values() with the int read back.
 */
package com.welrotec.handsetdev.se.script.extension;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * <b>Role: ESIMPatchScriptCommand Result.</b>
 * <ul>
 * <li> Present the ESIMPatchScriptCommandResult values </li>
 * </ul>
 */
public enum ESIMPatchScriptCommandResult implements Parcelable {
    Passed,
    Failed,
    NotApplicable;

    public static final Parcelable.Creator<ESIMPatchScriptCommandResult> CREATOR = new Parcelable.Creator<ESIMPatchScriptCommandResult>() {
        public ESIMPatchScriptCommandResult createFromParcel(Parcel in) {
            // Indexes by ordinal, so 1 reads back as Failed, while an int outside 0 to 2 throws
            // ArrayIndexOutOfBoundsException.
            return ESIMPatchScriptCommandResult.values()[in.readInt()];
        }

        public ESIMPatchScriptCommandResult[] newArray(int size) {
            return new ESIMPatchScriptCommandResult[size];
        }
    };

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(this.ordinal());
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
