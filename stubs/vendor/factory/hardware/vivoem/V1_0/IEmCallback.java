/*
 * Stand-in for the callback type of the vendor engineer-mode HAL (a device service). The app's
 * SocketReceiverService registers one; the PC-side factory tool's commands arrive through
 * callbackEngineerMode.
 */
package vendor.factory.hardware.vivoem.V1_0;

public interface IEmCallback {
    boolean callbackToClient(String where, String what, String number, String data);

    String callbackEngineerMode(String msg);

    abstract class Stub implements IEmCallback {
    }
}
