/*
 * Reads an H.264 sequence parameter set bit by bit to recover the profile, the level and the
 * cropped luma width and height of the picture. A single bit cursor, currentOperatedOffset, is
 * shared by every reader, so each read picks up where the last one stopped and the fields must be
 * consumed in exactly the order of the syntax, including those that are skipped. Reads that would
 * run past seq_parameter_set_len return 0 and leave the cursor where it is, so parse always
 * returns true and a short buffer just yields partial or zero values.
 */
package com.akamai.amp.media.decoder;

public class NALSPSParser 
{
	private int currentOperatedOffset = 0;
    private int m_profileID, m_levelID;
    private int m_picWidthSampleLuma, m_picHeightSampleLuma;

    public int getProfileId() {
        return m_profileID;
    }

    public int getLevelId() {
        return m_levelID;
    }

    public int getWidth() {
        return m_picWidthSampleLuma;
    }

    public int getHeight() {
        return m_picHeightSampleLuma;
    }

    public boolean parse(byte[] seq_parameter_set , int seq_parameter_set_len) 
    {   
        // Reset first so a parse that stops early does not leave values from a previous call in
        // the getters.
        m_profileID			 = 0;
        m_levelID			 = 0;
        m_picWidthSampleLuma  = 0;
        m_picHeightSampleLuma = 0;

		//SPS
        //profile_idc starts at byte 5
        currentOperatedOffset = 8 * 5;
        // nextBits moves the cursor past the 8 bits it reads, so after this the cursor is at bit
        // 48, and the skip below moves it to 56 for the level.
        m_profileID    = nextBits(seq_parameter_set, currentOperatedOffset, 8, seq_parameter_set_len);

        //profile_iop[0] + 
        //profile_iop[1] + 
        //profile_iop[2] + 
        //profile_iop[3] + 
        //reserved_zero_4bits /* all 0's */ = 8
        currentOperatedOffset += 8; 
        m_levelID      = nextBits(seq_parameter_set, currentOperatedOffset, 8, seq_parameter_set_len);

        //seq_parameter_set_id
        readUnsignedExpGolombCodedInt(seq_parameter_set, seq_parameter_set_len);
        // Profiles outside the list below do not signal chroma_format_idc, so the default of 1 is
        // what later selects the crop units.
        int chroma_format_idc = 1;

        if( m_profileID == 100 || m_profileID == 110 ||
                m_profileID == 122 || m_profileID == 144 || m_profileID == 244 ||
                m_profileID == 44 || m_profileID == 83 || m_profileID == 86 ||
                m_profileID == 118 || m_profileID == 128 || m_profileID == 138 ||
                m_profileID == 139 || m_profileID == 134 || m_profileID == 135 ) {

            chroma_format_idc = readUnsignedExpGolombCodedInt( seq_parameter_set, seq_parameter_set_len );

            // separate_colour_plane_flag exists only for chroma_format_idc 3 and is skipped
            // without being read.
            if( chroma_format_idc == 3 )
                currentOperatedOffset ++;//separate_colour_plane_flag

            //bit_depth_luma_minus8 = 
            readUnsignedExpGolombCodedInt( seq_parameter_set, seq_parameter_set_len );          

            //bit_depth_chroma_minus8 = 
            readUnsignedExpGolombCodedInt( seq_parameter_set, seq_parameter_set_len );

            currentOperatedOffset ++;//qpprime_y_zero_transform_bypass_flag

            //seq_scaling_matrix_present_flag = 
            boolean seq_scaling_matrix_present_flag     = (nextBits(seq_parameter_set, currentOperatedOffset, 1, seq_parameter_set_len) == 1) ? true : false; //seq_scaling_matrix_present_flag
            if( seq_scaling_matrix_present_flag ) 
            {
                //boolean seq_scaling_list_present_flag[8] 
                int scalingListCount = chroma_format_idc != 3 ? 8 : 12;
                for( int i = 0; i < scalingListCount; i++ ) 
                {
                    boolean seq_scaling_list_present_flag = (nextBits(seq_parameter_set, currentOperatedOffset, 1, seq_parameter_set_len) == 1) ? true : false; //seq_scaling_list_present_flag
                    if( seq_scaling_list_present_flag ) {
                        skipScalingList( seq_parameter_set, i < 6 ? 16 : 64, seq_parameter_set_len );
                    }
                }
            }
        }
        //unsigned int log2_max_frame_num_minus4 =  
        readUnsignedExpGolombCodedInt( seq_parameter_set, seq_parameter_set_len );

        long pic_order_cnt_type = readUnsignedExpGolombCodedInt(seq_parameter_set, seq_parameter_set_len );
        // types are 0, 1 or 2

        if ( pic_order_cnt_type == 0) 
        {
            //unsigned int log2_max_pic_order_cnt_lsb_minus4 = 
            readUnsignedExpGolombCodedInt( seq_parameter_set, seq_parameter_set_len );
        } 
        else if( pic_order_cnt_type == 1 ) 
        {

            currentOperatedOffset ++; //delta_pic_order_always_zero_flag
            //int offset_for_non_ref_pic = 
            readSignedExpGolombCodedInt(seq_parameter_set, seq_parameter_set_len);
            //int offset_for_top_to_bottom_field = 
            readSignedExpGolombCodedInt(seq_parameter_set, seq_parameter_set_len);

            long num_ref_frames_in_pic_order_cnt_cycle = readUnsignedExpGolombCodedInt(seq_parameter_set, seq_parameter_set_len);
            int i;
			// The loop also stops at the end of the data, so a corrupt large count cannot spin
			// past the buffer.
			for (i = 0; i < num_ref_frames_in_pic_order_cnt_cycle && currentOperatedOffset < (seq_parameter_set_len << 3); i++) 
			{
                //int offset_for_ref_frame[num_ref_frames_in_pic_order_cnt_cycle] = 
                readUnsignedExpGolombCodedInt(seq_parameter_set, seq_parameter_set_len);
			}
        }

        //unsigned int max_num_ref_frames = 
        readUnsignedExpGolombCodedInt(seq_parameter_set, seq_parameter_set_len);
        currentOperatedOffset ++; //gaps_in_frame_num_value_allowed_flag
 
        int pic_width_in_mbs_minus1 = readUnsignedExpGolombCodedInt(seq_parameter_set, seq_parameter_set_len);
        int pic_height_in_map_units_minus1 = readUnsignedExpGolombCodedInt( seq_parameter_set, seq_parameter_set_len );

        boolean frame_mbs_only_flag = (nextBits(seq_parameter_set, currentOperatedOffset, 1, seq_parameter_set_len) == 1) ? true : false; //frame_mbs_only_flag
        // Without frame_mbs_only_flag the map units are field pairs, so the height in macroblocks
        // is doubled.
        int frame_height_in_mbs = ( 2 - (frame_mbs_only_flag ? 1 : 0) ) * (pic_height_in_map_units_minus1 + 1);
        int luma_height = frame_height_in_mbs * 16;
        // Example: pic_width_in_mbs_minus1 119 gives 1920, and pic_height_in_map_units_minus1 67
        // with frame_mbs_only_flag set gives 1088.
        int luma_width = (pic_width_in_mbs_minus1 + 1) * 16;

        if( !frame_mbs_only_flag ) {
            currentOperatedOffset ++; //boolean mb_adaptive_frame_field_flag = 
        }
        currentOperatedOffset ++; //u1 direct_8x8_inference_flag = 

        boolean frame_cropping_flag = (nextBits(seq_parameter_set, currentOperatedOffset, 1, seq_parameter_set_len) == 1) ? true : false; //u1 frame_cropping_flag = 

        if( frame_cropping_flag )
        {
            int frame_crop_left_offset = readUnsignedExpGolombCodedInt( seq_parameter_set, seq_parameter_set_len );
            int frame_crop_right_offset =  readUnsignedExpGolombCodedInt( seq_parameter_set, seq_parameter_set_len );
            int frame_crop_top_offset = readUnsignedExpGolombCodedInt( seq_parameter_set, seq_parameter_set_len );
            int frame_crop_bottom_offset = readUnsignedExpGolombCodedInt( seq_parameter_set, seq_parameter_set_len );

            int crop_unit_x, crop_unit_y;
            // Crop offsets are in chroma sample units, so they are scaled to luma samples: 4:2:0
            // uses 2 by 2, 4:2:2 uses 2 by 1 and 4:4:4 uses 1 by 1, with the vertical unit doubled
            // for field coding.
            if (chroma_format_idc == 0 /* monochrome */) {
                crop_unit_x = 1;
                crop_unit_y = 2 - ( frame_mbs_only_flag ? 1 : 0 );
            }
            else 
            {
                int sub_width_c  = ( chroma_format_idc == 3 ) ? 1 : 2;
                int sub_height_c = ( chroma_format_idc == 1 ) ? 2 : 1;
                crop_unit_x = sub_width_c;
                crop_unit_y = sub_height_c * ( 2 - ( frame_mbs_only_flag ? 1 : 0 ) );
            }
            luma_width  -= ( frame_crop_left_offset + frame_crop_right_offset ) * crop_unit_x;
            // Example: 1088 lines with a bottom offset of 4 in 4:2:0 frame coding gives 1088 - 4 *
            // 2 = 1080.
            luma_height -= ( frame_crop_top_offset + frame_crop_bottom_offset ) * crop_unit_y;
        }
        
        m_picHeightSampleLuma = luma_height;
        m_picWidthSampleLuma = luma_width;
        
        return true;
    }

    private int nextBits(byte[] buf, int startOffset, int length, int size) 
    {
        int res = 0;
        // size arrives in bytes and is turned into bits here for the bounds checks.
        size = size << 3;

        if (length == 0 || length < 0)
            return res;
        else if(length > 32)//int is 32 bit
            return res;
        else if (startOffset > size || (startOffset + length) > size)
            return res;

        int startByteIndex = startOffset >>> 3;//unsigned shift
        int startBitIndex = startOffset % 8;
        // Shifting puts the first wanted bit at bit 7 so each pass only has to test 0x80; the sign
        // extension of the byte does not affect that test.
        long curByte = buf[startByteIndex] << startBitIndex;
        int count = 8 - startBitIndex;

        for (int i = 0; i < length; i++) {
            res <<= 1;
            if ((curByte & 0x80) != 0)
                res |= 1;
            curByte <<= 1;
            count--;

            // The next byte is loaded only when more bits are still needed, so a read that ends on
            // a byte boundary does not touch the byte after it.
            if (count == 0 && i + 1 < length) {
                curByte = buf[++startByteIndex];
                count = 8;
            }
        }

        // The cursor advances even though startOffset is passed in, which works because every
        // caller passes the current cursor.
        currentOperatedOffset += length;

        return res;
    }

    private int readUnsignedExpGolombCodedInt( byte[] array, int size)
    {
        return readExpGolombCodeNum( array, size);
    }

    private int readSignedExpGolombCodedInt( byte[] array, int size)
    {
        int codeNum = readExpGolombCodeNum( array, size);
        // Example: codeNum 5 maps to +3 and codeNum 6 maps to -3, since odd codes are positive and
        // even codes are negative.
        return ((codeNum % 2 == 0) ? -1 : 1) * ((codeNum + 1) / 2);
    }

    private int readExpGolombCodeNum( byte[] array, int size)
    {
        int len = 0;
        int info = 0;
        
        // Each call to nextBits consumes a bit, so the loop counts the leading zeros and also
        // consumes the terminating 1. The count stops at 31 zeros or at the end of the data.
        while( len < 31 && currentOperatedOffset < (size << 3)
                && nextBits(array, currentOperatedOffset, 1, size) == 0) {
            len++;
        }
        info = len > 0 ? nextBits( array, currentOperatedOffset, len, size) : 0;
        // Example: the bits 00111 give len 2 and info 3, so the result is (1 << 2) - 1 + 3 = 6; a
        // lone 1 bit gives 0.
        return (( 1 << len ) - 1 ) + info;
    }

	//Skips a scaling_list() structure of the given number of entries
    private void skipScalingList(byte[] array, int listSize, int size)
    {
        int scalingIndex, nextScale = 8, lastScale = 8;

        for( scalingIndex = 0; scalingIndex < listSize; scalingIndex++ ) 
        {
        	// Once a delta drives nextScale to 0 (for example lastScale 8 and delta -8), no
        	// further deltas are present in the stream, so the remaining entries consume no bits.
        	if( nextScale != 0 ) 
            {
                int deltaScale = readSignedExpGolombCodedInt( array, size );
                nextScale = (lastScale + deltaScale + 256) % 256;
        	}
            lastScale = ( nextScale == 0 ) ? lastScale : nextScale;
        }
    }    
}
