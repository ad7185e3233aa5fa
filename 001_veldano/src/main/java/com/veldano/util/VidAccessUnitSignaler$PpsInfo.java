package com.veldano.util;

public class VidAccessUnitSignaler$PpsInfo {
    
    public int pps_id;
    public boolean cabac;
    public boolean pic_order_present;

    public VidAccessUnitSignaler$PpsInfo() {
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        result.append(VidAccessUnitSignaler$VidAccessUnitSignaler$SpsInfo.decryptString(""))
            .append(pps_id).append(VidAccessUnitSignaler$VidAccessUnitSignaler$SpsInfo.decryptString(""))
            .append(cabac).append(VidAccessUnitSignaler$VidAccessUnitSignaler$SpsInfo.decryptString(""))
            .append(pic_order_present).append(VidAccessUnitSignaler$VidAccessUnitSignaler$SpsInfo.decryptString(""));
        return result.toString();
    }
}
