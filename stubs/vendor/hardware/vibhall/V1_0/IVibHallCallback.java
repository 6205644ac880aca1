/*
 * Stand-in for the callback type of the pop-up camera's step-motor HAL (a device): the HAL calls
 * it when the motor stops, with the command's cookie, the motor status and the time it ran in ms.
 */
package vendor.hardware.vibhall.V1_0;

public interface IVibHallCallback {
    void onStepVibratorStop(int cookie, int status, long timeUsed);
}
