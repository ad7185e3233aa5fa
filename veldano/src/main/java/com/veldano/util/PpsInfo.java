/*
 * Holds three picture parameter set values, the id, the cabac flag and the picture-order flag, all
 * public and filled in by the caller. toString interleaves them with text from
 * VidAccessUnitSignalerStrings.decryptString.
 */
package com.veldano.util;

public class PpsInfo {
    
    public int pps_id;
    public boolean cabac;
    public boolean pic_order_present;

    public PpsInfo() {
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        result.append(VidAccessUnitSignalerStrings.decryptString(""))
            .append(pps_id).append(VidAccessUnitSignalerStrings.decryptString(""))
            .append(cabac).append(VidAccessUnitSignalerStrings.decryptString(""))
            .append(pic_order_present).append(VidAccessUnitSignalerStrings.decryptString(""));
        return result.toString();
    }
}
