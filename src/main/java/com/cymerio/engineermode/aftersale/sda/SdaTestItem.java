package com.cymerio.engineermode.aftersale.sda;

import android.os.Bundle;

/**
 * One test that the after-sale server can ask for by id: its title, how SdaSocketDispatcher runs
 * it (the type), the class, package or action it opens, the extras it gets, and whether the test
 * reports its own verdict (auto test) or the user is asked for it.
 */
public class SdaTestItem {

    private int titleResId;
    private int type;
    private String className;
    private String packageName;
    private String action;
    private Bundle extras;
    private boolean autoTest;

    public SdaTestItem(int titleResId, int type, String className, String packageName,
            String action, Bundle extras, boolean autoTest) {
        this.titleResId = titleResId;
        this.type = type;
        this.className = className;
        this.packageName = packageName;
        this.action = action;
        this.extras = extras;
        this.autoTest = autoTest;
    }

    public int getTitleResId() {
        return titleResId;
    }

    public int getType() {
        return type;
    }

    public String getClassName() {
        return className;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getAction() {
        return action;
    }

    public Bundle getExtras() {
        return extras;
    }

    public boolean isAutoTest() {
        return autoTest;
    }

    @Override
    public String toString() {
        return "SdaTestItem{type=" + type + ", class=" + className + ", action=" + action
                + ", autoTest=" + autoTest + "}";
    }
}
