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
 * Other calls answer "nothing". The start registers create() as the "lock_settings" service.
 */
public class LockSettingsStandIn implements InvocationHandler {
    private static final HashMap<Integer, LockscreenCredential> sCredentials =
            new HashMap<Integer, LockscreenCredential>();

    public static ILockSettings create() {
        return (ILockSettings) Proxy.newProxyInstance(ILockSettings.class.getClassLoader(),
                new Class<?>[] {ILockSettings.class}, new LockSettingsStandIn());
    }

    /** The credential that the user has set, as the phone's settings would set it. */
    public static void setCredential(int userId, LockscreenCredential credential) {
        sCredentials.put(userId, credential);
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
                sCredentials.put(userId, ((LockscreenCredential) args[0]).duplicate());
                LockPatternUtils.invalidateCredentialTypeCache();
                return true;
            default:
                Class<?> type = method.getReturnType();
                if (type == boolean.class) {
                    return false;
                } else if (type == int.class) {
                    return 0;
                } else if (type == long.class) {
                    return 0L;
                }
                return null;
        }
    }
}
