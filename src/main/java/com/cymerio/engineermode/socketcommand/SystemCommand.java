/*
 * Runs system queries and actions given as colon-separated commands of the form
 * keyword:operation:argument. The operation selects a directory size, a system property, the
 * software version, or clearing the sdcard through ClearSdcardTask. Unknown operations and any
 * exception return the literal string "null".
 */
package com.cymerio.engineermode.socketcommand;

import android.content.Context;
import android.os.SystemProperties;

import com.cymerio.engineermode.utils.AppVersion;
import com.cymerio.engineermode.utils.ClearSdcardTask;
import com.cymerio.engineermode.utils.LogUtil;

import java.io.File;

public class SystemCommand {
    private static final String LOGTAG = SystemCommand.class.getSimpleName();
    private Context mContext;

    public SystemCommand(Context context) {
        this.mContext = context;
    }

    public String command(String cmd) {
        try {
            if (cmd == null) {
                LogUtil.d(LOGTAG, "msg is null");
                return SocketDispatcher.ERROR;
            }
            // "SystemCommand:getprop:ro.build.type" splits into three parts; a property name
            // containing ':' keeps only the text before that colon, and parts after the third are
            // ignored.
            String command[] = cmd.split(":");
            if (command == null || command.length < 3) {
                LogUtil.d(LOGTAG, "params error");
                return SocketDispatcher.ERROR;
            }
            if ("fileSize".equals(command[1])) {
                long sum = getDirSize(new File(command[2]));
                // No separator is added, e.g. a 123456-byte directory gives "ok123456".
                return SocketDispatcher.OK + sum;
            } else if ("getprop".equals(command[1])) {
                // Returns "null" when the property is unset.
                return SystemProperties.get(command[2], "null");
            } else if ("getIqooSoftwareVersion".equals(command[1])) {
                // A third part is still required by the length check, though unused.
                return AppVersion.getIqooSoftwareVersion();
            } else if ("deteleAllFile".equals(command[1])) {
                ClearSdcardTask task = new ClearSdcardTask(this.mContext);
                // Only the exact text "true" selects OEM; anything else gives false.
                boolean isOem = command[2].equals("true") ? true : false;
                task.setFlag(isOem, false);
                // clear all sd card data
                task.execute();
                return SocketDispatcher.OK;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "null";
    }

    /**
     * Sums recursively: a file gives its length, and a directory gives its own length plus its
     * children's sizes, e.g. a 4096-byte directory holding files of 10 and 20 bytes yields 4126.
     * Any path containing "sdcard/Android/data" counts 0, together with everything below it. An
     * empty or unreadable directory returns only its own length.
     */
    private long getDirSize(File file) {
        if (file == null) {
            return 0;
        }
        if (file.getAbsolutePath().contains("sdcard/Android/data")) {
            LogUtil.d("getDirSize...", " ignored dir: " + file.getAbsolutePath());
            return 0;
        }
        if (file.isFile()) {
            return file.length();
        }
        File[] fileList = file.listFiles();
        if (fileList == null || fileList.length == 0) {
            return file.length();
        }
        long size = 0;
        for (File tmp : fileList) {
            size += getDirSize(tmp);
        }
        return file.length() + size;
    }
}
