/*
 * Carries one interference test result (item name, band, preference name and a reason) between
 * activities as a Parcelable and into AutoTestItemParameters. A reason is set only through
 * failures: setReason timestamps each message and appends it, so an empty reason means success.
 */
package com.cymerio.engineermode.verifytest.interference;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TestResult implements Parcelable {
    public static final Parcelable.Creator<TestResult> CREATOR = new Parcelable.Creator<TestResult>() {
        @Override
        public TestResult[] newArray(int size) {
            return new TestResult[size];
        }

        @Override
        public TestResult createFromParcel(Parcel source) {
            return new TestResult(source);
        }
    };
    /**
     * Not parceled; each instance, including one rebuilt from a Parcel, creates its own formatter.
     */
    private SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd_HHmmss");

    private String itemName;
    private String band;
    private String prefName;
    private String reason;

    public TestResult() {
    }

    /**
     * The reads must follow the same order as the writes in writeToParcel.
     */
    public TestResult(Parcel source) {
        itemName = source.readString();
        band = source.readString();
        prefName = source.readString();
        reason = source.readString();
    }

    public TestResult(String item) {
        itemName = item;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(itemName);
        dest.writeString(band);
        dest.writeString(prefName);
        dest.writeString(reason);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getItemName() {
        return itemName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public String getBand() {
        return band;
    }

    public void setBand(String band) {
        this.band = band;
    }

    public String getPrefName() {
        return prefName;
    }

    public void setPrefName(String prefName) {
        this.prefName = prefName;
    }

    public String getReason() {
        return reason;
    }

    /**
     * Replaces the reason verbatim with no timestamp, unlike setReason, which appends.
     */
    public void restoreReason(String reason) {
        this.reason = reason;
    }

    /**
     * Null or empty input is ignored. Otherwise "timeout" becomes "<yyyyMMdd_HHmmss>:timeout", and
     * a later "crash" extends that to "<time>:timeout; <time>:crash".
     */
    public void setReason(String reason) {
        if (TextUtils.isEmpty(reason)) {
            return;
        }
        Date curDate = new Date(System.currentTimeMillis());
        String timeStr = formatter.format(curDate);
        if (!TextUtils.isEmpty(this.reason)) {
            this.reason = this.reason + "; " + timeStr + ":" + reason;
        } else {
            this.reason = timeStr + ":" + reason;
        }
    }

    /**
     * Also true after setReason has been given only empty strings.
     */
    public boolean testSuccess() {
        return TextUtils.isEmpty(reason);
    }

}
