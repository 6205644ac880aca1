/*
 * Carries an ordered list of Command objects into ApduHandler and brings the outcome back out:
 * processAPDU writes each command's result and sets succeed and progress here. The list may be
 * null until a list constructor or an add method creates it. isEmpty, getCommandSize, clear and
 * quickResult all treat a null list as empty. channelType is only stored and printed; ApduHandler
 * does not read it.
 */
package com.cymerio.engineermode.nfc;

import com.vivo.ese.util.ApduUtil;

import java.util.ArrayList;
import java.util.List;

public class Content {
    private int channelType = 0;

    //apdu指令集合
    private List<Command> commandList;
    //成功结果
    private boolean succeed;

    //apdu指令完成进度
    private int progress;

    public Content() {
    }

    public Content(int channelType) {
        this.channelType = channelType;
    }

    public Content(String apdu) {
        commandList = new ArrayList<Command>();
        Command command = new Command(apdu);
        commandList.add(command);
    }

    /**
     * Only this constructor numbers the commands, from 0 in list order; ["A","B"] gives indices 0
     * and 1.
     */
    public Content(List<String> apdus) {
        commandList = new ArrayList<Command>();
        int index = 0;
        for (String apdu : apdus) {
            Command command = new Command(apdu);
            command.setIndex(index++);
            commandList.add(command);
        }
    }

    public Content(String aid, String cmd) {

        commandList = new ArrayList<Command>();
        Command command = null;
        // "cplc" is kept as plain text so that internalTransmit's cplc branch opens the channel
        // with it; any other AID is wrapped by ApduUtil.selectAid. cmd always follows as the
        // second command.
        if ("cplc".equalsIgnoreCase(aid)) {
            command = new Command(aid);
        } else {
            command = new Command(ApduUtil.selectAid(aid));
        }
        commandList.add(command);

        command = new Command(cmd);
        commandList.add(command);
    }

    /**
     * The other content must have a non-null list, because addAll rejects null. The same Command
     * objects are added to both lists, so results written by one run show in both.
     */
    public void append(Content content) {
        if (commandList == null) {
            commandList = new ArrayList<Command>();
        }
        commandList.addAll(content.getCommandList());

    }

    public List<Command> getCommandList() {
        return commandList;
    }

    public void setCommandList(List<Command> commandList) {
        this.commandList = commandList;
    }

    public void addCommand(Command command) {
        if (commandList == null) {
            commandList = new ArrayList<Command>();
        }
        commandList.add(command);
    }

    public void addCommand(String sCmd, String sChecker) {
        if (commandList == null) {
            commandList = new ArrayList<Command>();
        }
        Command command = new Command(sCmd, sChecker);
        commandList.add(command);
    }

    public void addCommand(String sCmd) {
        if (commandList == null) {
            commandList = new ArrayList<Command>();
        }
        Command command = new Command(sCmd);
        commandList.add(command);
    }

    public void clear() {
        if (commandList != null) {
            commandList.clear();
        }
    }

    public boolean isSucceed() {
        return succeed;
    }

    public void setSucceed(boolean succeed) {
        this.succeed = succeed;
    }

    public boolean isEmpty() {
        return this.commandList == null || commandList.isEmpty();
    }

    /**
     * Result of the last command in the list; if processing stopped earlier, that command was
     * never sent during the run.
     */
    public String quickResult() {
        if (this.commandList != null && this.commandList.size() > 0) {
            return this.commandList.get(this.commandList.size() - 1).getResult();
        }
        return "";
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public int getCommandSize() {
        return this.commandList != null ? this.commandList.size() : 0;
    }

    public int getChannelType() {
        return channelType;
    }

    @Override
    public String toString() {
        return "Content{" +
                "succeed='" + succeed + '\'' +
                ", progress='" + progress + '\'' +
                ", channelType=" + channelType +
                '}';
    }
}
