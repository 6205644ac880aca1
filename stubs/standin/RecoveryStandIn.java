package standin;

import android.content.IntentSender;
import android.os.IRecoverySystem;
import android.os.IRecoverySystemProgressListener;

/**
 * Stands in for the phone's recovery service ("recovery", IRecoverySystem), which the framework
 * under Robolectric lacks. RecoverySystem.installPackage writes the command for recovery into the
 * bootloader control block through it; this keeps that command as the block would until the next
 * boot into recovery. SystemAppTest registers a new one as the "recovery" service for each run.
 */
public class RecoveryStandIn extends IRecoverySystem.Stub {
    private static String sBcb = null;

    public RecoveryStandIn() {
        sBcb = null;
    }

    /** The command that recovery would read on its next start, null when none is set. */
    public static String getBcb() {
        return sBcb;
    }

    @Override
    public boolean setupBcb(String command) {
        sBcb = command;
        return true;
    }

    @Override
    public boolean clearBcb() {
        sBcb = null;
        return true;
    }

    /** A package outside /data needs no space set aside. */
    @Override
    public boolean allocateSpaceForUpdate(String packageFilePath) {
        return true;
    }

    @Override
    public boolean uncrypt(String packageFile, IRecoverySystemProgressListener listener) {
        return false;
    }

    @Override
    public void rebootRecoveryWithCommand(String command) {
        sBcb = command;
    }

    @Override
    public boolean requestLskf(String packageName, IntentSender sender) {
        return false;
    }

    @Override
    public boolean clearLskf(String packageName) {
        return false;
    }

    @Override
    public boolean isLskfCaptured(String packageName) {
        return false;
    }

    @Override
    public int rebootWithLskfAssumeSlotSwitch(String packageName, String reason) {
        return 0;
    }

    @Override
    public int rebootWithLskf(String packageName, String reason, boolean slotSwitch) {
        return 0;
    }
}
