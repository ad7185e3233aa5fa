/*
 * Holds slice-header values named after H.264 syntax elements in seven public ints that the caller
 * fills, since the constructor sets nothing. toString interleaves five of them with text from
 * VidAccessUnitSignalerStrings.decryptString; frame_num and idr_pic_id are left out.
 */
package com.veldano.util;

public class NalUnitDescription {
    
    public int nal_unit_type;
    public int nal_ref_idc;
    public int first_mb_in_slice;
    public int slice_type;
    public int pic_parameter_set_id;
    public int frame_num;
    public int idr_pic_id;

    public NalUnitDescription() {
    }
    
    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        result.append(VidAccessUnitSignalerStrings.decryptString(""))
            .append(nal_unit_type).append(VidAccessUnitSignalerStrings.decryptString(""))
            .append(nal_ref_idc).append(VidAccessUnitSignalerStrings.decryptString(""))
            .append(slice_type).append(VidAccessUnitSignalerStrings.decryptString(""))
            .append(pic_parameter_set_id).append(VidAccessUnitSignalerStrings.decryptString(""))
            .append(first_mb_in_slice).append(VidAccessUnitSignalerStrings.decryptString(""));
        return result.toString();
    }
}
