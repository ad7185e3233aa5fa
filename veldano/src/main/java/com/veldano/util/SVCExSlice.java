/*
 * Holds the same public header fields as SVCPrefix for one slice; the constructor records only the
 * owning VidAccessUnitSignaler.
 */
package com.veldano.util;

public class SVCExSlice {
    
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
    
    public SVCExSlice(VidAccessUnitSignaler p) {
        owner = p;
    }

}
