package com.veldano.util;

public class VidAccessUnitSignaler$NiMTapSliceInfo {
    int sliceType;
    int nalHeaderBytes;
    int nalTypeExtension;
    byte[] payload;
    
    final VidAccessUnitSignaler owner;
    
    public VidAccessUnitSignaler$NiMTapSliceInfo(VidAccessUnitSignaler p) {
        owner = p;
        nalHeaderBytes = 0;
        nalTypeExtension = -1;
    }
}
