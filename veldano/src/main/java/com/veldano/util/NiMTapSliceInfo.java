/*
 * Holds per-NAL-unit data for an NiMTap entry; the header byte count starts at 0 and the type
 * extension at -1.
 */
package com.veldano.util;

public class NiMTapSliceInfo {
    int sliceType;
    int nalHeaderBytes;
    int nalTypeExtension;
    byte[] payload;
    
    final VidAccessUnitSignaler owner;
    
    public NiMTapSliceInfo(VidAccessUnitSignaler p) {
        owner = p;
        nalHeaderBytes = 0;
        nalTypeExtension = -1;
    }
}
