/*
 * Parses H.264 bitstream headers: the one-byte NAL header, the start of coded slice headers,
 * sequence and picture parameter sets, an SVC prefix extension and a type-31 aggregation unit.
 * Slice parsing and access-unit detection share one piece of state, the most recently parsed slice
 * description in lastFrame. isNewFrame compares against it before replacing it, and inspectFrame
 * and getLastFrame also overwrite or read it. Slice layout depends on the SpsInfo returned by
 * parseSPS7, so a parameter set must be parsed before inspectFrame can be given one. Each parser
 * wraps the bytes in a ParsableBitArray and reads fields strictly in bitstream order, skipping
 * those it does not keep.
 */
package com.veldano.util;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

public class VidAccessUnitSignaler {

    /**
     * Holds the last slice seen by isNewFrame or inspectFrame; it is null until the first one,
     * which startsNewAccessUnit treats as the start of an access unit.
     */
    AtomicReference<NalUnitDescription> lastFrame = new AtomicReference<>();

    public VidAccessUnitSignaler () {
    }

    /** 
     * @param frameBuf a slice frame
     * @return true if it is first part of a new frame
     * @throws Exception if any
     */
    public boolean isNewFrame(byte[] frameBuf) throws Exception {
        // Unlike inspectFrame, this needs no SpsInfo: frame_num is read as exactly 4 bits and
        // idr_pic_id is read for every NAL type. Only nal_unit_type and first_mb_in_slice feed the
        // access-unit decision.
        int result = 0;
        ParsableBitArray signal = new ParsableBitArray(frameBuf);
        NalUnitDescription frame = new NalUnitDescription();
        // Skips the forbidden zero bit at the top of the NAL header byte.
        signal.readBit();
        frame.nal_ref_idc = signal.readBits(2);
        frame.nal_unit_type = signal.readBits(5);
        frame.first_mb_in_slice = signal.readUnsignedExpGolombCodedInt();
        frame.slice_type = signal.readUnsignedExpGolombCodedInt();
        frame.pic_parameter_set_id = signal.readUnsignedExpGolombCodedInt();
        frame.frame_num = signal.readBits(4);
        frame.idr_pic_id = signal.readUnsignedExpGolombCodedInt();
        // Must run before lastFrame is replaced, since the decision compares this slice with the
        // previous one; swapping the two lines would compare the slice with itself and never see a
        // switch between types 1 and 5.
        result |= startsNewAccessUnit(frame);
        lastFrame.set(frame);
        return result != 0;
    }

    /** 
     * @param frameBuf coded slice
     * @param sps handle to current sps
     * @return NalUnitDescription detail
     * @throws Exception if any
     */
    public NalUnitDescription inspectFrame(byte[] frameBuf, SpsInfo sps) throws Exception {
        // Follows the SPS-driven layout: frame_num width comes from sps.frame_bits, a 2-bit field
        // is skipped when separate_planes is set, and idr_pic_id is read only for type 5 slices.
        ParsableBitArray signal = new ParsableBitArray(frameBuf);
        NalUnitDescription frame = new NalUnitDescription();
        signal.readBit();
        frame.nal_ref_idc = signal.readBits(2);
        frame.nal_unit_type = signal.readBits(5);
        frame.first_mb_in_slice = signal.readUnsignedExpGolombCodedInt();
        frame.slice_type = signal.readUnsignedExpGolombCodedInt();
        frame.pic_parameter_set_id = signal.readUnsignedExpGolombCodedInt();
        if(sps.separate_planes) {
            signal.readBits(2);
        }
        frame.frame_num = signal.readBits(sps.frame_bits);
        // A flag is present only when frame_mbs_only_flag is false, and one more bit follows only
        // when that flag is set; both must be consumed to reach idr_pic_id.
        if(!sps.frame_mbs_only_flag && signal.readBit()) {
            signal.readBit();   // bottom_field_flag
        }
        if(frame.nal_unit_type == 5) {
            frame.idr_pic_id = signal.readUnsignedExpGolombCodedInt();
        }
        // Replaces lastFrame without running the access-unit check, so a later isNewFrame compares
        // against this slice.
        lastFrame.set(frame);
        return frame;
    }
    
    /**
     * Returns 1 when there is no previous slice, when the type switches between 1 and 5, when the
     * type is neither 1 nor 5, or when first_mb_in_slice is 0. Example: previous type 1 and
     * current type 1 with first_mb_in_slice 40 gives 0; the same with 0 gives 1.
     */
    private int startsNewAccessUnit(NalUnitDescription frame) {
        int newFrame = 0;
        if(lastFrame.get() == null) {
            // first slice
            newFrame = 1;
        }
        else {
            NalUnitDescription old = lastFrame.get();
            if( (old.nal_unit_type == 1 && frame.nal_unit_type == 5) ||
                    (old.nal_unit_type == 5 && frame.nal_unit_type == 1) ) {
                newFrame = 1;
            }
            else if( (frame.nal_unit_type != 1 && frame.nal_unit_type != 5) || frame.first_mb_in_slice == 0) {
                newFrame = 1;
            }
        }
        return newFrame;
    }

    // not all attributes read
    public boolean parseEmptyNalu(byte[] data, int pos) {
        // Copies two bytes from pos; Arrays.copyOfRange pads with zeros if pos + 2 passes the end
        // and throws if pos is beyond it. Returns true only for nal_ref_idc 3, type 31 and next
        // five bits equal to 1, e.g. bytes 0x7F 0x08.
        ParsableBitArray signal = new ParsableBitArray(Arrays.copyOfRange(data, pos, pos + 2));
        signal.readBit();
        int importance = signal.readBits(2);
        if(importance != 3) {
            return false;
        }
        int nalUnitType = signal.readBits(5);
        if(nalUnitType != 31) {
            return false;
        }
        nalUnitType = signal.readBits(5);
        if(nalUnitType != 1) {
            return false;
        }
        return true;
    }
    
    public PpsInfo parsePPS8(byte[] data, int pos) {
        // Skips the NAL header byte, reads pps_id, discards the SPS id and keeps the two flags
        // that follow; the rest of the PPS is not read.
        ParsableBitArray signal = new ParsableBitArray(Arrays.copyOfRange(data, pos, data.length));
        PpsInfo result = new PpsInfo();
        signal.readBits(8);
        result.pps_id = signal.readUnsignedExpGolombCodedInt();
        signal.readUnsignedExpGolombCodedInt();   // seq_parameter_set_id
        result.cabac = signal.readBit();
        result.pic_order_present = signal.readBit();
        return result;
    }
    
    // not all attributes read
    public NiMTap parseNiMTap31(byte[] data, int pos, int end) {
        // After the NAL header byte comes a 5-bit subType and a 1-bit extra-byte flag; the last
        // three bits of the second byte are ignored.
        ParsableBitArray signal = new ParsableBitArray(Arrays.copyOfRange(data, pos, pos + 2));
        signal.readBit();
        NiMTap result = new NiMTap(this);
        result.nri = signal.readBits(2);
        result.naluType = signal.readBits(5);
        result.subType = signal.readBits(5);
        result.hasExtraByte = signal.readBit();
        pos +=2;
        // Only subType 2 is walked as a list of entries; for other subtypes no entries are added.
        if(result.subType == 2) {
            // Entries are bounded by both end and the array length, so an end beyond data.length
            // cannot overrun the array.
            int limit = Math.min(end, data.length);
            // Each entry header is a 2-byte big-endian payload length, a 2-byte header value, and
            // one extension byte when hasExtraByte is set.
            int sliceHdrLen = result.hasExtraByte ? 5 : 4;
            while(pos < limit) {
                // Stops on a truncated entry header instead of reading past limit.
                if(sliceHdrLen > limit - pos) {
                    break;
                }
                NiMTapSliceInfo mtapSlice = new NiMTapSliceInfo(this);
                int sliceLen  = (data[pos++] & 0xff) << 8;
                sliceLen |= data[pos++] & 0xff;
                int hdrLen = (data[pos++] & 0xff) << 8;
                mtapSlice.nalHeaderBytes = hdrLen |= data[pos++] & 0xff ;
                if(result.hasExtraByte) {
                    mtapSlice.nalTypeExtension = data[pos++] & 0xff;
                }
                // A payload longer than the bytes left ends the loop without adding the entry.
                // Example without the extra byte: 00 03 00 01 AA BB CC gives sliceLen 3,
                // nalHeaderBytes 1, payload AA BB CC, and advances pos by 7.
                if(sliceLen > limit - pos) {
                    break;
                }
                mtapSlice.payload = Arrays.copyOfRange(data, pos, sliceLen + pos);
                result.nalus.add(mtapSlice);
                pos += sliceLen;
            }
        }
        return result;
    }

    // not all attributes read
    public SVCPrefix parseSVCPrefix14(byte[] data, int pos) {
        // After the NAL header byte, reads exactly three bytes of extension, 1+1+6+1+3+4+3+1+1+1+2
        // = 24 bits, in stream order; nothing beyond is read.
        ParsableBitArray signal = new ParsableBitArray(Arrays.copyOfRange(data, pos, data.length));
        signal.readBit();
        SVCPrefix result = new SVCPrefix(this);
        result.nri = signal.readBits(2);
        result.naluType = signal.readBits(5);
        // read svc ext
        signal.readBit();   // svc ext
        result.isIdr = signal.readBit();
        result.prid = signal.readBits(6);
        result.n = signal.readBit();
        result.did = signal.readBits(3);
        result.qid = signal.readBits(4);
        result.tid = signal.readBits(3);
        result.u = signal.readBit();
        result.d = signal.readBit();
        result.o = signal.readBit();
        result.rr = signal.readBits(2);
        return result;
    }
    
    public SpsInfo parseSPS7(byte[] data, int pos) {
        // Expects pos at the SPS NAL header byte, which is skipped, and keeps the fields needed
        // for slice parsing and for the cropped picture size.
        ParsableBitArray signal = new ParsableBitArray(Arrays.copyOfRange(data, pos, data.length));
        SpsInfo sps = new SpsInfo();
        signal.readBits(8);
        sps.profile = signal.readBits(8);     // profile
        sps.compatibility = signal.readBits(8);   // constraints
        sps.level = signal.readBits(8);
        sps.seq_param_id = signal.readUnsignedExpGolombCodedInt();
        // Profiles outside the list default to 4:2:0; only the listed profiles carry chroma
        // format, bit depths and scaling matrices.
        sps.chroma_fmt = 1;
        if(sps.profile == 100 || sps.profile == 110 || sps.profile == 122 || sps.profile == 244 || 
                sps.profile == 44 || sps.profile == 83 ||sps.profile == 86 || sps.profile == 118 || 
                sps.profile == 128) {
            sps.chroma_fmt = signal.readUnsignedExpGolombCodedInt();
            if( sps.chroma_fmt == 3 ) {
                sps.separate_planes = signal.readBit();
            }
            sps.bit_depth_luma_minus8 = signal.readUnsignedExpGolombCodedInt();
            sps.bit_depth_chroma_minus8 = signal.readUnsignedExpGolombCodedInt();
            sps.lossless = signal.readBit();
            sps.seq_scaling_matrix_present = signal.readBit();
            if(sps.seq_scaling_matrix_present) {
                // There are 8 scaling lists, or 12 for chroma_fmt 3; the first six have 16 entries
                // and the rest 64. Each is present only if its flag bit is set and is consumed
                // without being kept.
                int nListLen = sps.chroma_fmt != 3 ? 8 : 12;
                for (int i = 0; i < nListLen; ++i) {
                    if (signal.readBit()) {
                        if (i < 6) {
                            skipScalingList(16, signal);
                        }
                        else {
                            skipScalingList(64, signal);
                        }
                    }
                }
            }
        }
            sps.log2_frame_minus4 = signal.readUnsignedExpGolombCodedInt();
            // frame_bits is the frame_num width that inspectFrame reads; log2_frame_minus4 0 gives
            // 4 bits.
            sps.frame_bits = sps.log2_frame_minus4 + 4;
            sps.poc_type = signal.readUnsignedExpGolombCodedInt();
            if(sps.poc_type == 0) {
                sps.pocLsbBits = signal.readUnsignedExpGolombCodedInt() + 4;
            }
            else if(sps.poc_type == 1) {
                signal.readBit();   // delta_pic_order_always_zero
                sps.nsp_offset = signal.readSignedExpGolombCodedInt();
                sps.nsp_top_to_bottom = signal.readSignedExpGolombCodedInt();
                sps.num_ref_in_cycle = signal.readUnsignedExpGolombCodedInt();
                // The cycle offsets are read only to advance past them so the fields after stay
                // aligned.
                for(int i = 0; i < sps.num_ref_in_cycle; i++) {
                    // read but not store offset ordered refs
                    signal.readSignedExpGolombCodedInt();
                }
            }
            else if(sps.poc_type == 2) {
                
            }
        // read fixed width, height stuff
        sps.num_ref_frames = signal.readUnsignedExpGolombCodedInt();
        sps.gaps_allowed = signal.readBit();
        sps.pic_width_in_mbs_minus1 = signal.readUnsignedExpGolombCodedInt();
        sps.pic_height_in_map_units_minus1 = signal.readUnsignedExpGolombCodedInt();
        sps.width_in_mb = sps.pic_width_in_mbs_minus1 + 1;
        sps.frame_mbs_only_flag = signal.readBit();
        if (!sps.frame_mbs_only_flag) {
            sps.mb_adaptive_frame_field_flag = signal.readBit();
        }
        sps.direct_8x8_inference = signal.readBit();
        // get cropping offsets if present
        sps.frame_cropping = signal.readBit();
        if(sps.frame_cropping) {
            sps.frame_cropping_rect_left_offset = signal.readUnsignedExpGolombCodedInt();
            sps.frame_cropping_rect_right_offset = signal.readUnsignedExpGolombCodedInt();
            sps.frame_cropping_rect_top_offset = signal.readUnsignedExpGolombCodedInt();
            sps.frame_cropping_rect_bottom_offset = signal.readUnsignedExpGolombCodedInt();
        }
        sps.height_in_mu = sps.pic_height_in_map_units_minus1 + 1 ;
        // Map units are field pairs when frame_mbs_only_flag is false, so the height in
        // macroblocks doubles.
        sps.height_in_mb = sps.height_in_mu * (2 - ( sps.frame_mbs_only_flag ? 1 : 0 ));
        // SubWidthC and SubHeightC scale the crop offsets into pixels; for chroma_fmt 3 both are 1
        // whether or not planes are separate.
        if(sps.chroma_fmt == 0 && !sps.separate_planes) {
            sps.SubWidthC = 1;
            sps.SubHeightC = 1;
        }
        else if(sps.chroma_fmt == 1 && !sps.separate_planes) {
            // 4:2:0
            sps.SubWidthC = 2;
            sps.SubHeightC = 2;
        }
        else if(sps.chroma_fmt == 2 && !sps.separate_planes) {
            // 4:2:2
            sps.SubWidthC = 2;
            sps.SubHeightC = 1;
        }
        else if(sps.chroma_fmt == 3) {
            // 4:4:4
            if(! sps.separate_planes ) {
                sps.SubWidthC = 1;
                sps.SubHeightC = 1;
            }
            else {
                sps.SubWidthC = 1;
                sps.SubHeightC = 1;
            }
        } 
        sps.width = sps.width_in_mb * 16 - sps.SubWidthC * ( sps.frame_cropping_rect_left_offset + sps.frame_cropping_rect_right_offset );
        // Example for 1080p 4:2:0 frame coding: width_in_mb 120 gives 1920; 68 macroblock rows
        // give 1088, minus SubHeightC 2 × 1 × bottom offset 4, giving 1080.
        sps.height = sps.height_in_mb * 16 - sps.SubHeightC * ( 2 - ( sps.frame_mbs_only_flag ? 1 : 0 ) )
                * ( sps.frame_cropping_rect_top_offset + sps.frame_cropping_rect_bottom_offset );
        return sps;
    }
    
    private void skipScalingList(int size, ParsableBitArray signal) {
        // Walks a scaling list only to consume its bits: a signed delta is read while nextScale is
        // nonzero, and the sum is reduced mod 256. Once nextScale reaches 0, no more bits are
        // read. Example: starting at 8, delta -8 gives (8 - 8 + 256) % 256 = 0, so the list ends
        // after one read.
        long nextScale = 8;
        long lastScale = 8;
        long delta;
        for (int i = 0; i < size; i++) {
            if (nextScale != 0) {
                delta = signal.readSignedExpGolombCodedInt();
                nextScale = (lastScale + delta + 256) % 256;
            }
            lastScale = (nextScale == 0) ? lastScale : nextScale;
        }
    }
    
    /**
     * @return value of lastFrame if set
     */
    public NalUnitDescription getLastFrame() {
        // Null until isNewFrame or inspectFrame has run once.
        return lastFrame.get();
    }

}
