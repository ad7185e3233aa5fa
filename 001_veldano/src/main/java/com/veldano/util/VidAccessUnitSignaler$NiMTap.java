package com.veldano.util;

import java.util.ArrayList;
import java.util.List;

/**
 * For parsing MTaps
 */
public class VidAccessUnitSignaler$NiMTap {
    
    public int naluType;
    public int nri;
    public int subType;
    public boolean hasExtraByte;
    public List<VidAccessUnitSignaler$NiMTapSliceInfo> nalus ;
    final VidAccessUnitSignaler owner;
    
    public VidAccessUnitSignaler$NiMTap(VidAccessUnitSignaler p) {
        owner = p;
        nalus = new ArrayList<VidAccessUnitSignaler$NiMTapSliceInfo>();
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        result.append(VidAccessUnitSignalerStrings.decryptString(""))
            .append(naluType).append(VidAccessUnitSignalerStrings.decryptString(""))
            .append(subType).append(VidAccessUnitSignalerStrings.decryptString(""))
            .append(hasExtraByte).append(VidAccessUnitSignalerStrings.decryptString(""));
        return result.toString();
    }

   
}
