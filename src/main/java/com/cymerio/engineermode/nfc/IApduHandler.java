/*
 * Contract implemented by ApduHandler. initContext must come before execution, and executeApdu
 * differs from executeApduKeep only in closing the channel afterwards.
 */
package com.cymerio.engineermode.nfc;

import android.content.Context;

//SE接口,提供SE外部访问接口
//可执行单条多条APDU,并支持保持通道状态(保持通道状态接口,不会立即关闭通道)
public interface IApduHandler {
    /*
      执行APDU动作,执行完成立即关闭通道
     */
    public void executeApdu(Content content) throws SeCardException;

    /*
     执行APDU动作,执行完成不会立即关闭通道
    */
    public void executeApduKeep(Content content) throws SeCardException;

    // 初始化上下文环境
    void initContext(Context context);

    // 关闭通道
    public void closeChannel() throws SeCardException;

    void release();
}
