package com.veldano.util;

public class VidAccessUnitSignaler$SVCPrefix {
    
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
    
    public VidAccessUnitSignaler$SVCPrefix(VidAccessUnitSignaler p) {
        owner = p;
    }
    
    public boolean isBaseLayer() {
        return this.did == 0 && this.qid == 0;
    }
    
    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        result.append(JSONConverter$SSRCRegistrar.decryptString(""))
            .append(isIdr).append(JSONConverter$SSRCRegistrar.decryptString(""))
            .append(prid).append(JSONConverter$SSRCRegistrar.decryptString(""))
            .append(did).append(JSONConverter$SSRCRegistrar.decryptString(""))
            .append(qid).append(JSONConverter$SSRCRegistrar.decryptString(""))
            .append(tid).append(JSONConverter$SSRCRegistrar.decryptString(""))
            .append(u).append(JSONConverter$SSRCRegistrar.decryptString(""))
            .append(d).append(JSONConverter$SSRCRegistrar.decryptString(""))
            .append(o).append(JSONConverter$SSRCRegistrar.decryptString(""))
            .append(isBaseLayer()).append(JSONConverter$SSRCRegistrar.decryptString(""));
        return result.toString();
    }
 
}
