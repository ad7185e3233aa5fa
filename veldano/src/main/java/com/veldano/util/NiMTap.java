/*
 * Holds the header fields of one MTap and a list of NiMTapSliceInfo entries, tied to the
 * VidAccessUnitSignaler that created it. The constructor starts the list empty and mutable.
 * toString reports the type, the subtype and the extra-byte flag, but not nri or the list.
 */
package com.veldano.util;

import java.util.ArrayList;
import java.util.List;

/**
 * For parsing MTaps
 */
public class NiMTap {
    
    public int naluType;
    public int nri;
    public int subType;
    public boolean hasExtraByte;
    public List<NiMTapSliceInfo> nalus ;
    final VidAccessUnitSignaler owner;
    
    public NiMTap(VidAccessUnitSignaler p) {
        owner = p;
        nalus = new ArrayList<NiMTapSliceInfo>();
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
