package com.akamai.amp.media.hls;

/**
 * An alternative audio rendition (EXT-X-MEDIA TYPE=AUDIO) of a master playlist.
 */
public class AudioGroupInfo
{
    private String mName;
    private String mUri;
    private boolean mDefault;

    public AudioGroupInfo(String name, String uri, boolean isDefault)
    {
        mName = name;
        mUri = uri;
        mDefault = isDefault;
    }

    public String getName()
    {
        return mName;
    }

    /**
     * @return the absolute playlist url of the rendition, or null when it is muxed in the variants
     */
    public String getUri()
    {
        return mUri;
    }

    public boolean isDefault()
    {
        return mDefault;
    }
}
