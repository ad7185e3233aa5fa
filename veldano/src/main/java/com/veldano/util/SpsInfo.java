/*
 * Holds values taken from a sequence parameter set in public fields set by the caller: ids and
 * profile data, picture order settings, frame size and cropping. The constructor sets nothing.
 * toString prints only the id, chroma format, log2_frame_minus4, separate_planes and
 * mb_adaptive_frame_field_flag.
 */
package com.veldano.util;

public class SpsInfo {

    public int seq_param_id;
    public int num_ref_frames;
    public boolean gaps_allowed;

    public int level;
    public int profile;
    public int chroma_fmt;
    
    public int log2_frame_minus4;
    public int frame_bits;

    public int pocLsbBits;
    public int poc_type;
    public int nsp_offset;
    public int nsp_top_to_bottom;
    public int num_ref_in_cycle;

    public int pic_width_in_mbs_minus1;  
    public int pic_height_in_map_units_minus1; 
    public boolean frame_mbs_only_flag;
    public boolean mb_adaptive_frame_field_flag;
    public boolean direct_8x8_inference;  
    public boolean frame_cropping;  
    public boolean seq_scaling_matrix_present;
    public int frame_cropping_rect_left_offset;
    public int frame_cropping_rect_right_offset;
    public int frame_cropping_rect_top_offset;
    public int frame_cropping_rect_bottom_offset;
    
    public int compatibility;

    public boolean lossless;
    public boolean separate_planes;

    public int bit_depth_chroma_minus8;
    public int bit_depth_luma_minus8;

    /**
     * Nothing in this class derives width, height or the macroblock and map-unit counts from the
     * minus1, cropping or SubWidthC and SubHeightC fields; each one is stored exactly as the
     * caller sets it.
     */
    public int width;
    public int height;

    public int width_in_mb;
    public int height_in_mu;
    public int height_in_mb;

    public int SubWidthC;
    public int SubHeightC;

    public SpsInfo() {
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        // The separators come from JSONConverterStrings.decryptString; all other fields are left
        // out of the text.
        result.append(JSONConverterStrings.decryptString("")).append(seq_param_id).append(JSONConverterStrings.decryptString(""))
            .append(chroma_fmt).append(JSONConverterStrings.decryptString("")).append(log2_frame_minus4).append(JSONConverterStrings.decryptString("")).append(separate_planes).append(JSONConverterStrings.decryptString("")).append(mb_adaptive_frame_field_flag).append(JSONConverterStrings.decryptString(""));
        return result.toString();
    }
}
