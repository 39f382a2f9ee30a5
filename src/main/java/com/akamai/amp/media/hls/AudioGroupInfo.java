package com.akamai.amp.media.hls;

/**
 * An alternative audio rendition (EXT-X-MEDIA TYPE=AUDIO) of a master playlist.
 */
public class AudioGroupInfo
{
    private String mGroupId;
    private String mName;
    private String mLanguage;
    private String mUri;
    private boolean mDefault;

    public AudioGroupInfo(String groupId, String name, String language, String uri, boolean isDefault)
    {
        mGroupId = groupId;
        mName = name;
        mLanguage = language;
        mUri = uri;
        mDefault = isDefault;
    }

    public String getGroupId()
    {
        return mGroupId;
    }

    public String getName()
    {
        return mName;
    }

    public String getLanguage()
    {
        return mLanguage;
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
