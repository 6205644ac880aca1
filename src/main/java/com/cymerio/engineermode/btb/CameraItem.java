/*
 * Mutable holder for one camera entry: id, a type string taken from the pos argument, index,
 * facing and an error counter that the constructor sets to zero.
 */
package com.cymerio.engineermode.btb;

public class CameraItem {
    public String Id      = null;
    public String Type    = null;
    public int    Index   = -1;
    public int    Facing  = 0;
    public int    ErrorTimes  = 0;

    public CameraItem(String cid, int idx, int facing, String pos) { 
        Id    = cid; 
        Index = idx; 
        Type  = pos;
        ErrorTimes  = 0; 
        Facing  = facing;
    }
    
    @Override
    public String toString() {
        return "Id:" + Id + ",Type:" + Type + ",Index:" + Index + ",Facing:" + Facing + ",ErrorTimes:" + ErrorTimes;
    }
}
