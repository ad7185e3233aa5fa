/*
 * Holds public header fields for one prefix unit, filled in by the caller, together with the
 * VidAccessUnitSignaler that owns it. isBaseLayer derives the layer test from did and qid.
 * toString lists the flags and ids, then that result, with separating text from
 * JSONConverterStrings.
 */
package com.veldano.util;

public class SVCPrefix {
    
    public int nri;
    public int naluType;
    public boolean isIdr;
    public int prid;
    public boolean n;
    public int did;
    public int qid;
    public int tid;
    public boolean u;
    public boolean d;
    public boolean o;
    public int rr;
    final VidAccessUnitSignaler owner;
    
    public SVCPrefix(VidAccessUnitSignaler p) {
        owner = p;
    }
    
    /**
     * Returns true only when did and qid are both 0; for example, did 0 with qid 1 gives false.
     */
    public boolean isBaseLayer() {
        return this.did == 0 && this.qid == 0;
    }
    
    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        result.append(JSONConverterStrings.decryptString(""))
            .append(isIdr).append(JSONConverterStrings.decryptString(""))
            .append(prid).append(JSONConverterStrings.decryptString(""))
            .append(did).append(JSONConverterStrings.decryptString(""))
            .append(qid).append(JSONConverterStrings.decryptString(""))
            .append(tid).append(JSONConverterStrings.decryptString(""))
            .append(u).append(JSONConverterStrings.decryptString(""))
            .append(d).append(JSONConverterStrings.decryptString(""))
            .append(o).append(JSONConverterStrings.decryptString(""))
            .append(isBaseLayer()).append(JSONConverterStrings.decryptString(""));
        return result.toString();
    }
 
}
