package standin;

import com.android.internal.widget.ILockSettings;
import com.android.internal.widget.LockPatternUtils;
import com.android.internal.widget.LockscreenCredential;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;

/**
 * Stands in for the phone's lock settings service ("lock_settings", ILockSettings), which the
 * framework under Robolectric lacks. It keeps one lock credential per user: LockPatternUtils reads
 * its type, and setLockCredential replaces it only when the given current credential matches.
 * Other calls answer "nothing". SystemAppTest registers a new one for each run (no lock set).
 */
public class LockSettingsStandIn implements InvocationHandler {
    private static final HashMap<Integer, LockscreenCredential> sCredentials =
            new HashMap<Integer, LockscreenCredential>();

    public static ILockSettings create() {
        sCredentials.clear();
        return (ILockSettings) Proxy.newProxyInstance(ILockSettings.class.getClassLoader(),
                new Class<?>[] {ILockSettings.class}, new LockSettingsStandIn());
    }

    /** Sets the user's lock credential, as the phone's settings would. */
    public static void setCredential(int userId, LockscreenCredential credential) {
        sCredentials.put(userId, credential);
        LockPatternUtils.invalidateCredentialTypeCache();
    }

    public static LockscreenCredential getCredential(int userId) {
        LockscreenCredential credential = sCredentials.get(userId);
        return credential == null ? LockscreenCredential.createNone() : credential;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        switch (method.getName()) {
            case "getCredentialType":
                return getCredential((Integer) args[0]).getType();
            case "setLockCredential":
                int userId = (Integer) args[2];
                if (!getCredential(userId).equals(args[1])) {
                    return false;
                }
                setCredential(userId, ((LockscreenCredential) args[0]).duplicate());
                return true;
            default:
                return StorageStandIn.nothing(method);
        }
    }
}
