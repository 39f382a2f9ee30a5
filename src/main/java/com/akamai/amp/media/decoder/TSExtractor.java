package com.akamai.amp.media.decoder;

import android.media.MediaExtractor;
import android.util.Log;
import android.util.Pair;

import com.akamai.amp.media.elements.AMPLibraryInfo;
import com.akamai.amp.media.elements.MediaFormat;
import com.akamai.amp.utils.LogManager;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TSExtractor {
    private String TAG= "TSExtractor";
    private final int FRAMES_BUFFERS_SIZE = 50 * 1024;
    public static final int TRACK_NONE = 0;
    public static final byte TRACK_VIDEO = 1;
    public static final int TRACK_AUDIO = 2;
    private final byte MPEGTS_SYNC = (byte) 0x47;
    private final int MPEGTS_PACKET_SIZE = 187;
    private final int AUDIO_TYPE_ADTS_AAC = 1;
    private final int AUDIO_TYPE_MP3 = 2;
    private final int AUDIO_TYPE_ADTS_UNKNOWN = 3;
    private final int CONTAINER_UNKNOWN = 0;
    private final int CONTAINER_MPEG_TS = 1;
    private final int CONTAINER_RAW_AAC = 2;
    private ExtractorByteBuffer _packet = new ExtractorByteBuffer(MPEGTS_PACKET_SIZE);
    private byte[] _lastFrame = null;
    private byte[] _pendingAACData = null;   // Piece of a still pending AAC audio frame
    private int _lastFrameBufferOffset = -1; // set to the offset in _lastFrame where the non-returned data starts
    private long _lastSampleTime = 0;        // the media time of the last frame returned
    private long _baseSampleTime = -1;
    private long _initialSampleTime = -1;
    private byte[] _dataBuffer = null;
    private int _dataOffset = 0;
    private int _dataOffsetAfterParsingPMT = 0; // Offset where the A/V data starts
    private int _videoPID = -1;
    private int _audioPID = -1;
    private int _audioFormat = AUDIO_TYPE_ADTS_UNKNOWN;
    private int _containerType = CONTAINER_UNKNOWN;
    ByteArrayOutputStream _audioBuffer = null;
    ByteArrayOutputStream _videoBuffer = null;
    private long _initialVideoPTS = -1;
    private long _initialAudioPTS = -1;
    private long _lastPTS = 0;
    private int _pmtId;
    private boolean _programTableParsed = false;
    private int _selectedTrack = TRACK_NONE;
    private NALSPSParser _nalSPSParser = new NALSPSParser();
    private int _numChannels;
    private static final int[] SAMPLE_RATES = { 96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350 };
    private static final int[] INCREMENT_TIME = { 11, 12, 16, 21, 23, 32, 43, 46, 64, 85, 93, 128, 139 };  // in milliseconds
    private int _sampleRate;
    private int _audioIncrementTime = 0;
    MediaFormat _audioMediaFormat = null;
    MediaFormat _videoMediaFormat = null;
    boolean pmtIdSet = false;
    public long getBaseSampleTime() {
        if (_baseSampleTime > _initialSampleTime)
            _baseSampleTime = _initialSampleTime;
        return _initialSampleTime;
    }

    public long getSampleTime() {
        if (_initialSampleTime == -1)
            _initialSampleTime = _lastSampleTime;
        return (_lastSampleTime - _initialSampleTime) * 1000;
    }

    public void setDataSource(byte[] buffer) {
        _dataBuffer = buffer;
        _dataOffset = 0;
        _programTableParsed = false;
        _audioMediaFormat = null;
        _containerType = CONTAINER_UNKNOWN;
        _lastFrameBufferOffset = -1;
        _pendingAACData = null;

        if (_audioBuffer != null)
            _audioBuffer.reset();

        initializeTracks();
    }

    public boolean isRawAAC() {
        return (_containerType == CONTAINER_RAW_AAC);
    }

    public boolean hasAudioTrack() {
        return (_audioPID != -1 || _containerType == CONTAINER_RAW_AAC);
    }

    public boolean hasVideoTrack() {
        return (_videoPID != -1);
    }

    public void resetTime() {
        _lastPTS = 0;
        _lastSampleTime = 0;
    }

    public void resetBaseTime() {
        _initialSampleTime = -1;
    }

    private void initializeTracks() {
        if (_dataBuffer == null) return;

        // Determine container type
        while (_dataOffset < _dataBuffer.length - 1) {
            if ((_dataBuffer[_dataOffset] & 0xFF) == MPEGTS_SYNC) {
               _containerType = CONTAINER_MPEG_TS;
                break;
            }
            if (_dataBuffer.length - _dataOffset >= 4) {
                int syncWord = ((_dataBuffer[_dataOffset] & 0xFF) << 8) | (_dataBuffer[_dataOffset + 1] & 0xFF);
                if (syncWord == 0x4944 || (syncWord & 0xfff6) == 0xfff0) {
                    // ID3 'ID'= 73 68 !!, adtsHeader = FF Fx !!
                    _containerType = CONTAINER_RAW_AAC;
                    _dataOffsetAfterParsingPMT = 0;
                    break;
                }
            }
            _dataOffset++;
        }

        if (_containerType == CONTAINER_UNKNOWN)
            return;

        // Find program table
        while (_dataOffset < _dataBuffer.length && _containerType == CONTAINER_MPEG_TS) {
            byte syncByte = _dataBuffer[_dataOffset++];
            if (syncByte != MPEGTS_SYNC) continue;
            if (_dataBuffer.length - _dataOffset < MPEGTS_PACKET_SIZE) continue;

            _packet.clear();
            _packet.put(_dataBuffer, _dataOffset, MPEGTS_PACKET_SIZE);
            _dataOffset += MPEGTS_PACKET_SIZE;

            processTSPacket(true);
            if (_programTableParsed && _initialAudioPTS != -1 && _initialVideoPTS != -1) {
                if (_baseSampleTime == -1) {
                    _baseSampleTime = Math.min(_initialAudioPTS, _initialVideoPTS);
                }
                break;
            }
        }

        if( _containerType == CONTAINER_MPEG_TS && _programTableParsed) {
            _dataOffset = _dataOffsetAfterParsingPMT;
        } else if (_containerType == CONTAINER_RAW_AAC) {
            _dataOffset = 0;
            if (_lastPTS < 0) _lastPTS = 0;
            if (_initialAudioPTS < 0) _initialAudioPTS = 0;
        }
    }

    // Analyze last AAC frame returned and return the position of the last full frame.
    // In case the audio frame is splitted, return the position of the last full AAC frame, transparent to upper layer.
    private int getPositionOfLastAACFrame(byte[] ldata) {
        int lcurrentBufferOffset = 0;
        int[] lframe = new int[2];

        while (true) {
            parseAACFrame(_lastFrame, lcurrentBufferOffset, lframe, false);
            if (lframe[0] == 0) {
                // No ADTS header found, the whole buffer is returned
                return ldata.length;
            }
            // Special frame detection (right at the end...?)
            if (lframe[0] == -1 || (lframe[1] + lframe[0]) > ldata.length) break;
            lcurrentBufferOffset = lframe[1] + lframe[0];  // This is the position of the last full AAC frame
        }

        return lcurrentBufferOffset;
    }

    public int readSampleData(ByteBuffer inputBuffer, int offset) {
        int resultSize = -1;

        if (_lastFrame != null) {
            resultSize = _lastFrame.length;
            if (resultSize > 0) {
                int bufferSpace = inputBuffer.capacity() - offset;

                if (resultSize >= bufferSpace) {    //Sanity check - ensure we have enough space
                    resultSize = bufferSpace - 1;
                    inputBuffer.put(_lastFrame, offset, resultSize);
                    _lastFrameBufferOffset = resultSize;
                    return resultSize;
                }
                if (_selectedTrack == TRACK_AUDIO) {
                    // Check for partial AAC frames. We might need to save part of the frame and return the rest to leave out the partial one.
                    int posLastFullAACFrame = getPositionOfLastAACFrame(_lastFrame);
                    if (posLastFullAACFrame < _lastFrame.length) {
                        // If there is more than 1 frame in the buffer lastCompleteAAC != _lastFrame.length
                        Log.d(TAG, "TSExtractor - ReadSampleData Split. Partial AAC frame detected. Returning last full one and storing the rest as pending AAC frame");
                        int pendingLen = _lastFrame.length - posLastFullAACFrame;
                        _pendingAACData = new byte[pendingLen];
                        Log.d(TAG, "TSExtractor - ReadSampleData Split. Last complete AAC pos=" + posLastFullAACFrame + ",Pending=" + pendingLen);
                        System.arraycopy(_lastFrame, posLastFullAACFrame, _pendingAACData, 0, pendingLen);
                        resultSize = posLastFullAACFrame;   // This is the maximum data we are going to return
                    }
                }
                if (resultSize == 0) {
                    Log.d(TAG, "TSExtractor - ReadSampleDate Split - Data is 0???");
                }
                else if (_selectedTrack== TRACK_VIDEO) {
                    // For video, we DON'T include the AUD NAL unit on the data being returned.
                    // Check for the offset returned by findLastNalUnit to remove it from the resulting data
                    if (_lastFrameBufferOffset > 0) {
                        inputBuffer.put(_lastFrame, offset, _lastFrameBufferOffset);
                        _lastFrameBufferOffset = -1;
                    } else {
                        inputBuffer.put(_lastFrame, offset, resultSize);
                    }
                } else {
                    inputBuffer.put(_lastFrame, offset, resultSize);
                }
            }

            _lastFrameBufferOffset = -1;
            _lastFrame = null;
        }

        return resultSize;
    }

    private void flush() {
        if (_selectedTrack== TRACK_VIDEO) {
            // Nothing is flushed for video
        } else if (_selectedTrack == TRACK_AUDIO) {
            if (_audioBuffer != null && _audioBuffer.size() > 0) {
                _lastFrame = _audioBuffer.toByteArray();
                _audioBuffer.reset();

                if (_audioFormat == AUDIO_TYPE_ADTS_AAC && _audioMediaFormat == null) {
                    parseAACFrame(_lastFrame, 0, null, true);
                }
            }
        }
    }

    public void advance() {
        if (_lastFrame != null && _lastFrameBufferOffset > 0) {
            // If we found an AVC frame we had to remove the AUD NAL Unit from the returned data
            // We have to keep it to parse it, but we need to create a new buffer without such info
            byte[] newBuff = new byte[_lastFrame.length - _lastFrameBufferOffset];
            System.arraycopy(_lastFrame, _lastFrameBufferOffset, newBuff, 0, newBuff.length);
            _lastFrame = newBuff;
            _lastFrameBufferOffset = -1;
        } else  {
            _lastFrame = null;
            _lastFrameBufferOffset = -1;

            if (_containerType == CONTAINER_MPEG_TS) {
                do {
                    if (_dataOffset >= _dataBuffer.length) break;

                    byte syncByte = _dataBuffer[_dataOffset++];
                    if (syncByte != MPEGTS_SYNC) continue;
                    if (_dataBuffer.length - _dataOffset < MPEGTS_PACKET_SIZE) continue;

                    _packet.clear();
                    _packet.put(_dataBuffer, _dataOffset, MPEGTS_PACKET_SIZE);
                    _dataOffset += MPEGTS_PACKET_SIZE;

                    processTSPacket(false);
                } while (_lastFrame == null);

                if (_lastFrame == null && _dataOffset >= _dataBuffer.length) {
                    flush();
                }
            } else if (_containerType == CONTAINER_RAW_AAC) {
                int[] lframe = new int[2];
                while (_dataOffset < _dataBuffer.length) {
                    parseAACFrame(_dataBuffer, _dataOffset, lframe, true);
                    if (lframe[0] > 0) {
                        _lastFrame = new byte[lframe[0]];
                        System.arraycopy(_dataBuffer, lframe[1], _lastFrame, 0, lframe[0]);
                        _dataOffset = lframe[1] + lframe[0];
                        _lastPTS += _audioIncrementTime;
                        _lastSampleTime = _lastPTS;
                        break;
                    }
                    _dataOffset++;
                }
            } else {
                _dataOffset = _dataBuffer.length;   // Unknown container: nothing to extract
            }
        }
    }

    private void processTSPacket(boolean justAnalyzePTS) {
        boolean payload_unit_start_indicator = false;
        int pid;
        int adaptation_field_control;

        // The sync byte was already consumed, the packet starts right after it
        int b = _packet.readUnsignedByte();        // 8 bit
        payload_unit_start_indicator = ((b & 0x40) >> 6) != 0;           // 1 bit
        pid = (b & 0x1F) << 8;                     // Next 13 bits are the pid, this is 5 of them.
        b = _packet.readUnsignedByte();            // 8 bit
        pid |= b;                                  // Second part of the 13 bits of the PID.
        b = _packet.readUnsignedByte();            // Next byte
        adaptation_field_control = (b & 0x30) >> 4; //Adaptation field 2 bits

        skipAdaptationField(adaptation_field_control);

        // Process the specific pid
        if (adaptation_field_control == 3 && _packet.position == MPEGTS_PACKET_SIZE) {
            LogManager.log(TAG, "MPEG-TS standard ambiguity, payload length == 0, adaptation_field == 3 && _packet.position == 187"); // Note: This isn't an error, but it is unusual. No payload on TS packet
        } else if ((adaptation_field_control == 0x01 || adaptation_field_control == 0x03) && _packet.position < _packet.length()) {    // adaptation_field
            if (!parse(payload_unit_start_indicator, pid)) {
                processAudioOrVideo(justAnalyzePTS, payload_unit_start_indicator, pid);
            }
        }
    }

    private boolean processAudioOrVideo(boolean justAnalyzePTS, boolean payload_unit_start_indicator, int pid) {
        if (pid == _videoPID && (_selectedTrack == TRACK_VIDEO || justAnalyzePTS)) {
            return processVideo(justAnalyzePTS, payload_unit_start_indicator);
        }
        if (pid == _audioPID && (_selectedTrack == TRACK_AUDIO || justAnalyzePTS)) {
            return processAudio(justAnalyzePTS, payload_unit_start_indicator);
        }
        return false;
    }

    private boolean parse(boolean payload_unit_start_indicator, int pid) {
        if (pid == 0) {
            if (parseProgramId(payload_unit_start_indicator)) {
                return true;
            }
            if (AMPLibraryInfo.isUplynk == true)
            {
                pmtIdSet = true;
            }
        } else if (pid == _pmtId || pmtIdSet) {
            parseProgramTable(payload_unit_start_indicator);
            pmtIdSet = false;
        }
        return false;
    }

    private boolean processAudio(boolean justAnalyzePTS, boolean payload_unit_start_indicator) {
        if (justAnalyzePTS) {
            if (payload_unit_start_indicator && _initialAudioPTS == -1) {
                _initialAudioPTS = Math.round(parsePES() / 90L);
            }
            return true;
        }
        if (payload_unit_start_indicator) {
            if (_audioBuffer == null)
                _audioBuffer = new ByteArrayOutputStream(FRAMES_BUFFERS_SIZE);
            else
                emitAudioFrame();

            _lastPTS = parsePES();
        }

        if (_audioBuffer != null && _packet.position >= 0 && _packet.position < _packet.length())
            _audioBuffer.write(_packet.getData(), _packet.position, _packet.length() - _packet.position);

        return false;
    }

    private boolean processVideo(boolean justAnalyzePTS, boolean payload_unit_start_indicator) {
        if (justAnalyzePTS) {
            if (payload_unit_start_indicator && _initialVideoPTS == -1) {
                _initialVideoPTS = Math.round(parsePES() / 90L);
            }
            return true;
        }

        if (_videoBuffer == null) _videoBuffer = new ByteArrayOutputStream(FRAMES_BUFFERS_SIZE);
        processVideoPayload(payload_unit_start_indicator);

        return false;
    }

    private void emitAudioFrame() {
        _lastSampleTime = Math.round(_lastPTS / 90L);

        if (_pendingAACData != null) {
            // If we had a partial frame, add it now
            byte[] lpartialAAC = _audioBuffer.toByteArray();
            _lastFrame = new byte[_pendingAACData.length + lpartialAAC.length];
            System.arraycopy(_pendingAACData, 0, _lastFrame, 0, _pendingAACData.length);
            System.arraycopy(lpartialAAC, 0, _lastFrame, _pendingAACData.length, lpartialAAC.length);
            _pendingAACData = null;
        } else {
            _lastFrame = _audioBuffer.toByteArray();
        }

        _audioBuffer.reset();

        if (_audioFormat == AUDIO_TYPE_ADTS_AAC && _audioMediaFormat == null) {
            parseAACFrame(_lastFrame, 0, null, true);
        }
    }

    private void processVideoPayload(boolean payload_unit_start_indicator) {
        long pts = 0;
        if (payload_unit_start_indicator) {
            pts = parsePES();
        }

        if (_packet.position >= 0 && _packet.position < _packet.length()) {
            _videoBuffer.write(_packet.getData(), _packet.position, _packet.length() - _packet.position);
        }

        if (payload_unit_start_indicator) {
            onVideoPayloadUnitStart(pts);
        }
    }

    private void onVideoPayloadUnitStart(long pts) {
        _lastSampleTime = Math.round(_lastPTS / 90L);
        byte[] videoData = _videoBuffer.toByteArray();

        // Check start of new frame (NAL unit type 9 is the access unit delimiter)
        int audOffset = CodecSpecificUtil.findLastNalUnit(videoData, 9, 0);

        // Return frames only if upper layer has pulled a NAL AUD
        if (audOffset > 0) {
            _videoBuffer.reset();
            if (audOffset == videoData.length) {
                _lastFrame = videoData;
            } else {
                _lastFrame = new byte[audOffset];
                System.arraycopy(videoData, 0, _lastFrame, 0, _lastFrame.length);
                _videoBuffer.write(videoData, audOffset, videoData.length - audOffset);
                _lastFrameBufferOffset = audOffset;
            }

            if (_videoMediaFormat == null) {
                parseAVCFrame();
            }
        }
        _lastPTS = pts;
    }

    private void skipAdaptationField(int adaptation_field_control) {
        if (adaptation_field_control > 0x01) {
            final int length = _packet.readUnsignedByte(); // adaptation_field
            if (length > 0) {
                _packet.position += length;
            }
        }
    }

    private boolean hasPacketBytes(int count) {
        return _packet.position >= 0 && _packet.position + count <= _packet.length();
    }

    private void parseProgramTable(boolean payload_unit_start_indicator) {
        if (payload_unit_start_indicator) {
            if (!hasPacketBytes(1)) return;
            int length = _packet.readUnsignedByte() & 0xFF;
            _packet.position += length;
        }

        if (!hasPacketBytes(12)) return;

        _packet.position++; // table id

        int sectionLength = _packet.readUnsignedShort() & 0x03FF;
        int bytesRead = 13;
        _packet.position += 7;
        int programInfoLength = _packet.readUnsignedShort() & 0x03FF;
        _packet.position += programInfoLength;
        bytesRead += programInfoLength;

        while (bytesRead < sectionLength && hasPacketBytes(5)) {
            bytesRead = parseElementaryStreamInfo(bytesRead);
        }
        _programTableParsed = true;
        _dataOffsetAfterParsingPMT = _dataOffset;
    }

    private int parseElementaryStreamInfo(int bytesRead) {
        int streamType = _packet.readUnsignedByte() & 0xFF;
        int streamElementaryPID = _packet.readUnsignedShort() & 0x1FFF;

        if (streamType == 15) {
            _audioPID = streamElementaryPID;
            _audioFormat = AUDIO_TYPE_ADTS_AAC;
        } else if (streamType == 27) {
            _videoPID = streamElementaryPID;
        } else if (streamType == 3 || streamType == 4) {
            _audioPID = streamElementaryPID;
            _audioFormat = AUDIO_TYPE_MP3;
        }
        int esInfoLength = _packet.readUnsignedShort() & 0xFFF;

        _packet.position += esInfoLength;
        bytesRead += 5 + esInfoLength;
        return bytesRead;
    }

    private boolean parseProgramId(boolean payload_unit_start_indicator) {
        if (payload_unit_start_indicator) {
            if (!hasPacketBytes(1)) return true;
            int length = _packet.readUnsignedByte();
            _packet.position += length;
        }

        if (!hasPacketBytes(12)) return true;

        _packet.position++; // table id

        int sectionLength = _packet.readUnsignedShort() & 0x03FF;

        if (sectionLength > 13) {
            return true;
        }
        _packet.position += 7;
        _pmtId = _packet.readUnsignedShort() & 0x1fff;
        return false;
    }

    private void parseAVCFrame() {
        Pair<byte[],byte[]> pair = CodecSpecificUtil.getSPSAndPPSNALUnits(_lastFrame);

        if (pair.first != null)
            Log.d(TAG, "TSExtractor - SPS Found!");

        if (pair.second != null)
            Log.d(TAG, "TSExtractor - PPS Found!");

        if (pair.first != null && pair.second != null) {
            // Parse SPS to calculate width/height
            _nalSPSParser.parse(pair.first, pair.first.length);

            List<byte[]> csdInfo = new ArrayList<byte[]>();
            csdInfo.add(pair.first);
            csdInfo.add(pair.second);

            _videoMediaFormat = MediaFormat.createVideoFormat("",
                    "video/avc",
                    -1,
                    -1,
                    -1,
                    _nalSPSParser.getWidth(),
                    _nalSPSParser.getHeight(),
                    csdInfo);
        }
    }

    /**
     * Parse ADTS frame and extract Audio info and Media Format (only if getAudioInfo is set)
     * @param streamBuffer The stream buffer
     * @param bufferDataOffset Offset in the stream buffer where the search starts
     * @param result_frame If not null, receives the frame length and the ADTS header offset
     * @param getAudioInfo If false it will be just the offset parser, if true, it will parse Audio info as well
     */
    private void parseAACFrame(byte []streamBuffer, int bufferDataOffset, int [] result_frame, boolean getAudioInfo) {
        int frameLength = 0;
        int position = 0;   // ADTS header position

        if (result_frame != null) result_frame[0] = result_frame[1] = 0;

        if (!getAudioInfo && streamBuffer.length - bufferDataOffset <= 7) {
            if (result_frame != null) {
                // Special case, frame received is the last one
                result_frame[0] = -1;
                result_frame[1] = bufferDataOffset;
            }
            return;
        }

        // Assume ADTS frame header is 7 bytes long. If we start in the middle of a frame we need to advance until we find the 0xFFF.
        while (streamBuffer.length - bufferDataOffset > 7) {
            int syncWord = ((streamBuffer[bufferDataOffset] & 0xFF) << 8) | (streamBuffer[bufferDataOffset + 1] & 0xFF);

            if (syncWord == 0x4944) {
                Log.d(TAG, "TSExtractor - Possible ID3 tag found");
                if ((streamBuffer[bufferDataOffset + 2] & 0xFF) != 51) {
                    Log.d(TAG, "TSExtractor - Not an id3 tag");
                    bufferDataOffset++;
                    continue;
                } else {
                    Log.d(TAG, "TSExtractor - ID3 tag found!");
                    // Found ID3 tag, skip size bytes (and header)
                    if (streamBuffer.length - bufferDataOffset <= 10) {
                        bufferDataOffset++;
                        continue;
                    }
                    int sizeBytes = ((streamBuffer[bufferDataOffset + 6] & 0xFF) << 21) |
                            ((streamBuffer[bufferDataOffset + 7] & 0xFF) << 14) |
                            ((streamBuffer[bufferDataOffset + 8] & 0xFF) << 7) |
                            (streamBuffer[bufferDataOffset + 9] & 0xFF);
                    Log.d(TAG, "TSExtractor - ID3 - Skipping: " + sizeBytes + " bytes");
                    if (streamBuffer.length - bufferDataOffset > sizeBytes + 10) {
                        bufferDataOffset = bufferDataOffset + sizeBytes + 10;   // Skip header (10) plus size-bytes
                    } else {
                        bufferDataOffset++;
                    }
                }
            } else if ((syncWord & 0xfff6) == 0xfff0) {
                position = bufferDataOffset;

                if (getAudioInfo) {
                    int profile =   (((streamBuffer[position + 2] >> 6) & 3) + 1);
                    int sampleFreqIndex = (streamBuffer[position + 2] & 0x3c) >> 2;
                    int channelConfig = ((streamBuffer[position + 2] & 0x01) << 2) | ((streamBuffer[position + 3] & 0xc0) >> 6);
                    int sampleRate = sampleFreqIndex < SAMPLE_RATES.length ? SAMPLE_RATES[sampleFreqIndex] : sampleFreqIndex;

                    if (_audioMediaFormat == null || (_sampleRate != sampleRate) || (channelConfig != _numChannels)) {
                        if (sampleFreqIndex < SAMPLE_RATES.length) {
                            _sampleRate = SAMPLE_RATES[sampleFreqIndex];
                            _audioIncrementTime = INCREMENT_TIME[sampleFreqIndex];
                        } else {
                            // Unsupported sample rate
                            _sampleRate = sampleFreqIndex;
                            _audioIncrementTime = INCREMENT_TIME[INCREMENT_TIME.length - 1];   // Use the largest increment time
                        }

                        _numChannels = channelConfig;

                        Log.d(TAG, "TSExtractor - Sample Rate: " + _sampleRate);
                        Log.d(TAG, "TSExtractor - channelConfig: " + _numChannels);

                        List<byte[]> csdInfo = Collections.singletonList(CodecSpecificUtil.buildAudioSpecificConfig(_sampleRate, _numChannels));
                        _audioMediaFormat = MediaFormat.createAudioFormat(
                                "",
                                "audio/mp4a-latm",
                                -1,
                                -1,
                                -1,
                                _numChannels,
                                _sampleRate,
                                csdInfo,
                                ""
                        );
                    }
                }
                int length = ((streamBuffer[position + 3] & 3) << 11) | ((streamBuffer[position + 4] & 255) << 3) | ((streamBuffer[position + 5] & 224) >> 5);
                length &= 65535;
                frameLength = length;
                break;
            } else {
                Log.d(TAG, "TSExtractor - ADTS Header not found");
                bufferDataOffset++;
                if (bufferDataOffset < 0) break;  // Somehow bufferDataOffset became negative - In opposition to allow movement, break
            }
        }

        if (result_frame != null)  {
            result_frame[0] = frameLength;
            result_frame[1] = position;
        }
    }

    private long parsePES() {
        long pts = 0;
        if (!hasPacketBytes(9)) {
            _packet.position = _packet.length();
            return pts;
        }
        _packet.position += 7;
        int flags = (_packet.readUnsignedByte() & 0xc0) >> 6;   // PTS_DTS_flags
        int pesHeaderDataLength = _packet.readUnsignedByte();  // PES header data length
        if ((flags == 3 || flags == 2) && hasPacketBytes(flags == 3 ? 10 : 5)) {
            pts = (_packet.readUnsignedByte() & 0x06L) << 29;
            pts |= ((_packet.readUnsignedShort() & 0xfffeL) << 14);
            pts |= ((_packet.readUnsignedShort() & 0xfffeL) >> 1);
            if (pts > 0xffffffffL) pts -= 0x200000000L;
            pesHeaderDataLength -= 5;
            if (flags == 3) {
                // DTS is read past but not used
                long dts = _packet.readUnsignedByte();
                dts = (dts & 0x06L) << 29;
                dts |= ((_packet.readUnsignedShort() & 0xfffeL) << 14);
                dts |= ((_packet.readUnsignedShort() & 0xfffeL) >> 1);
                if (dts > 0xffffffffL) dts -= 0x200000000L;
                pesHeaderDataLength -= 5;
            }
        }
        if (pesHeaderDataLength > 0) {
            _packet.position += pesHeaderDataLength;
        }

        return pts;
    }

    public void reset() {
        if (_audioBuffer != null) {
            _audioBuffer.reset();
            _audioBuffer = null;
        }

        if (_videoBuffer != null) {
            _videoBuffer.reset();
            _videoBuffer = null;
        }
        _dataOffset = 0;
        _initialSampleTime = -1;
    }

    public void release() {
        if (_dataBuffer != null) {
            _dataBuffer = null;
        }
        _packet.clear();
    }

    public int getTrackCount() {
        int trackCount = 0;
        if (_videoPID > 0) {
            trackCount++;
        }
        if (_audioPID > 0) {
            trackCount++;
        }
        return trackCount;
    }

    public int getSampleTrackIndex() {
        return 0;
    }

    public android.media.MediaFormat selectTrack (int targetTrack) {
        _selectedTrack = targetTrack;
        _audioMediaFormat = _videoMediaFormat = null; // Delete old formats if any
        if (_selectedTrack == TRACK_VIDEO) {
            _initialSampleTime = -1; //Video will set the base, incl. reset if needed...
            if (_videoBuffer != null) {
                // Reset buffer and wait for (ideally) a new NAL AUD
                _lastFrame = null;
                _lastFrameBufferOffset = -1;
                _videoBuffer.reset();
            }
        }
        // If media format is not available try to get it at this point (would improve initial seek performance)
        // RawAAC would always have this NULL at this point
        while(_dataOffset < _dataBuffer.length ) {
            this.advance();
            if (_audioMediaFormat != null || _videoMediaFormat != null) break;
        }

        return getTrackFormat(targetTrack);
    }

    public android.media.MediaFormat getTrackFormat(int targetTrack) {
        android.media.MediaFormat result = null;

        if (targetTrack == TRACK_AUDIO && _audioMediaFormat != null) {
            result = _audioMediaFormat.getFrameworkMediaFormatV16();
            result.setInteger("is-adts", 1);
            // Media Format is not null at this point, we have all the information required (was parsed when we retrieved the sample)
        }

        if (targetTrack == TRACK_VIDEO && _videoMediaFormat != null) {
            result = _videoMediaFormat.getFrameworkMediaFormatV16();            // Media Format is not null at this point, we have all the information required (was parsed when we retrieved the sample)
        }

        return result;
    }

    public void seekTo(long timeUs, int mode) {
        _dataOffset = _dataOffsetAfterParsingPMT;
        long lastIDRPts = -1;
        int lastIDRDataOffset = _dataOffsetAfterParsingPMT;

        Log.d(TAG, "TSExtractor - Seek to: " + timeUs);
        while (_dataOffset < _dataBuffer.length - 1) {
            int lastDataOffset = _dataOffset;

            advance();
            if (_initialSampleTime == -1 || _initialSampleTime > _lastSampleTime) {
                _initialSampleTime = _lastSampleTime;
            }
            long relativeTime = getSampleTime();

            if (hasKeyframe()) {
                // All approaches expect to seek to the closest keyframes to the left,
                // unless we are before the initial keyframe we got.
                if (relativeTime < timeUs) {
                    // OK, let's save the position before advancing (as we advance to be able to read
                    // the relative time). If the nearest keyframe is suppose to be the previous one,
                    // we will just seek back one frame

                    lastIDRDataOffset = lastDataOffset;
                    lastIDRPts = relativeTime;
                } else {
                    if (mode == MediaExtractor.SEEK_TO_PREVIOUS_SYNC) {    // previous sync
                        if (lastIDRPts == -1) {
                            // No previous keyframe found, keep going along the stream with the current
                            // keyframe
                            return;
                        } else {
                            // OK, are seeking backwards... The keyframe found
                            // Seek from the lastIDRData Offset (lastKeyframeBeforeDesired), to the
                            // one found as next. Note that we cannot be sure that the position given
                            // has video data as we have only checked for PTS. So if there aren't any
                            // frames associated with this in the Video Buffer or after lastKeyframeBeforeDesired,
                            // there won't be any use image.
                            _dataOffset = lastIDRDataOffset;
                            advance();

                            Log.d(TAG, "Seek - Seeking to sample time: " + lastIDRPts);
                            return;
                        }
                    } else if (mode == MediaExtractor.SEEK_TO_NEXT_SYNC) {    // next sync
                        // We just stop at the moment we have the first position which relative time
                        // is equal or bigger than the desired time
                        return;
                    }  else if (mode == MediaExtractor.SEEK_TO_CLOSEST_SYNC) {    // closest sync
                        // Compare timeUs closeness to last found key frame and the new one
                        long previousKeyframeDistance = lastIDRPts >= 0 ? timeUs - lastIDRPts : -1;
                        long nextKeyframeDistance = relativeTime - timeUs;

                        if (previousKeyframeDistance == -1) {
                            // No previous keyframe available - take the frame after
                            return;
                        }
                        if (nextKeyframeDistance < previousKeyframeDistance) {
                            // New one is closer than the previous one, stay in the keyframe just found
                            return;
                        }
                        _dataOffset = lastIDRDataOffset;
                        advance();
                        return;
                    }
                }
            } // End if has KeyFrame
        }   // End of while

        // If we got here, then probably I specified a seek further away than where the
        // final IDR frame is found

        if (lastIDRPts == -1) {
            // No previous I-Frame found, resume from the start of the A/V data
            _dataOffset = _dataOffsetAfterParsingPMT;
        } else {
            _dataOffset = lastIDRDataOffset;
        }
        return;
    }

    public boolean hasKeyframe() {
        // _lastFrame Tells for sure how many AAC frames were found the last time we asked. It only
        // contains the last frame received (_selectedTrack is immediately set if it's only audio
        // or it maintain the frame found while looking for an AUD NAL unit for the last Video NAL unit)
        // without the NAL AUD included

        boolean res = false;

        if (_selectedTrack == TRACK_VIDEO && _lastFrame != null) {
            int offset = CodecSpecificUtil.getIDRNALUnitPosition(_lastFrame, 0);
            res = offset >= 0;
        } else if (_selectedTrack == TRACK_AUDIO && _lastFrame != null){
            res = true;
        }

        return res;
    }
}
