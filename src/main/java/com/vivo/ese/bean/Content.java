/*
 * Holds an ordered list of APDU commands for a secure element, plus the outcome that ApduHandler
 * writes back while running them (succeed flag, progress, and each command's result). The
 * constructors build a single-command list, a SELECT-plus-payload pair, or an indexed list, and
 * the add/append methods create the list on first use. After a run, quickResult reads the last
 * command's result.
 */
package com.vivo.ese.bean;

import android.text.TextUtils;

import com.vivo.ese.util.ApduUtil;

import java.util.ArrayList;
import java.util.List;

public class Content {

    /**
     * Set only by the int constructor and read through getChannelType; it defaults to 0.
     */
    private int channelType = 0;
    /**
     * May stay null after the no-arg or int constructor; isEmpty, getCommandSize and quickResult
     * treat null as an empty list, and the add methods create it lazily.
     */
    private List<Command> commandList;
    private boolean succeed;
    //当前消息执行到的站点
    private int progress;

    public Content() {
    }

    public Content(int type) {
        channelType = type;
    }

    public Content(String apdu) {
        commandList = new ArrayList<>();
        Command command = new Command(apdu);
        commandList.add(command);
    }

    /**
     * Produces exactly two commands: a SELECT built by ApduUtil.selectAid, then the payload APDU.
     */
    public Content(String aid, String apdu) {
        commandList = new ArrayList<>();
        Command command = null;
        // A null or empty aid falls back to the fixed default AID, the same one
        // OMAChannelAndrP.openChannel uses when it gets no AID.
        if (TextUtils.isEmpty(aid)) {
            command = new Command(ApduUtil.selectAid("A000000151000000"));
        } else {
            command = new Command(ApduUtil.selectAid(aid));
        }
        commandList.add(command);
        command = new Command(apdu);
        commandList.add(command);
    }

    /**
     * Only this constructor assigns indexes, numbering commands in input order; for example,
     * ["A","B"] gives indexes 0 and 1.
     */
    public Content(List<String> commands) {
        commandList = new ArrayList<>();
        int _index = 0;
        for (String apdu : commands) {
            Command command = new Command(apdu);
            command.setIndex(_index);
            commandList.add(command);
            _index++;
        }
    }

    /**
     * List.addAll adds references, so both contents share the same Command objects and results
     * written during a run show in both.
     */
    public void append(Content _content){
        if (commandList ==null){
            commandList = new ArrayList<>();
        }
        commandList.addAll(_content.getCommandList());
    }

    public List<Command> getCommandList() {
        return commandList;
    }

    public void setCommandList(List<Command> commandList) {
        this.commandList = commandList;
    }

    public void addCommand(Command command){
        if (commandList ==null){
            commandList = new ArrayList<>();
        }
        commandList.add(command);
    }

    public void addCommand(String spdu,String schecker){
        if (commandList ==null){
            commandList = new ArrayList<>();
        }
        Command command = new Command(spdu,schecker);
        commandList.add(command);
    }

    public void addCommand(String spdu){
        if (commandList ==null){
            commandList = new ArrayList<>();
        }
        Command command = new Command(spdu);
        commandList.add(command);
    }

    /**
     * Empties the list but keeps the object, so isEmpty becomes true and later adds reuse the
     * list.
     */
    public void clear(){
        if (commandList !=null){
            commandList.clear();
        }
    }

    public boolean isSucceed() {
        return succeed;
    }

    public void setSucceed(boolean succeed) {
        this.succeed = succeed;
    }

    public boolean isEmpty(){
        return commandList ==null || commandList.isEmpty();
    }

    /**
     * Returns the last command's result rather than the failing command's result; it is "" when
     * there are no commands.
     */
    public String quickResult(){
        if (commandList!=null&& commandList.size()>0){
            return commandList.get(commandList.size()-1).getResult();
        }
        return "";
    }

    public int getProgress() {
        return progress;
    }

    /**
     * ApduHandler.processAPDU sets this to the progress of the most recent command that passed its
     * check.
     */
    public void setProgress(int progresson) {
        this.progress = progresson;
    }

    public int getCommandSize(){
        return commandList!=null?commandList.size():0;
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
