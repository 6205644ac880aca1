package com.cymerio.engineermode.socketcommand;

import com.cymerio.engineermode.utils.SystemUtil;

/**
 * The command dispatcher's default handler, and the power-off that the PN screen, its service and
 * ShutDownService share.
 */
public class ProcessCommonCmd {

    public static void callShutdown() {
        SystemUtil.performShutdown();
    }
}
