package standin;

import android.os.storage.DiskInfo;
import android.os.storage.IStorageManager;
import android.os.storage.VolumeInfo;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Stands in for the phone's storage service ("mount", IStorageManager) where it lists the volumes
 * with their disks, which Robolectric lacks (it keeps only the volume list of the internal
 * storage). A USB drive plugged in over OTG is the directory that the Java system property
 * "engineermode.otg" names; unset, no drive. Other calls answer "nothing".
 * SystemAppTest registers it for each run.
 */
public class StorageStandIn implements InvocationHandler {

    public static IStorageManager create() {
        return (IStorageManager) Proxy.newProxyInstance(IStorageManager.class.getClassLoader(),
                new Class<?>[] {IStorageManager.class}, new StorageStandIn());
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        if (!method.getName().equals("getVolumes")) {
            return nothing(method);
        }
        String otg = System.getProperty("engineermode.otg");
        if (otg == null) {
            return new VolumeInfo[0];
        }
        VolumeInfo usb = new VolumeInfo("public:8,1", VolumeInfo.TYPE_PUBLIC,
                new DiskInfo("disk:8,0", DiskInfo.FLAG_USB), null);
        usb.path = otg;
        usb.state = VolumeInfo.STATE_MOUNTED;
        return new VolumeInfo[] {usb};
    }

    /** The answer of a service that holds nothing: false, 0 or null. */
    static Object nothing(Method method) {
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
