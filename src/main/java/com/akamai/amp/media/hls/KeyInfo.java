package com.akamai.amp.media.hls;

/**
 * AES-128 key of a segment (EXT-X-KEY METHOD=AES-128): the 16 key bytes and the IV, null when the
 * IV is to be made from the media sequence.
 */
public class KeyInfo
{
    private String mUri;
    private byte[] mKeyData;
    private byte[] mIV;

    public KeyInfo(String uri, byte[] keyData, byte[] iv)
    {
        mUri = uri;
        mKeyData = keyData;
        mIV = iv;
    }

    public String getUri()
    {
        return mUri;
    }

    public byte[] getKeyData()
    {
        return mKeyData;
    }

    public byte[] getIV()
    {
        return mIV;
    }
}
