package com.akamai.amp.media.elements;

/**
 * A class describing the features of a specific quality level:
 *   - Bitrate
 *   - Width and height
 */
public class QualityLevel implements Comparable<QualityLevel> {
    /**
     * The bitrate of the QualityLevel (bits per second).
     */
    private final int bitrateInBitsPerSecond;
    private final int width;
    private final int height;


    public QualityLevel(int bitrateInBitsPerSecond, int width, int height) {
        this.bitrateInBitsPerSecond = bitrateInBitsPerSecond;
        this.width = width;
        this.height = height;
    }


    /**
     * Returns the bitrate of the QualityLevel (bits per second).
     * @return Bitrate in bits per second.
     */
    public int getBitrateInBitsPerSecond() {
        return this.bitrateInBitsPerSecond;
    }

    /**
     * Returns the bitrate of the QualityLevel (kilobits per second).
     * @return Bitrate in kilobits per second.
     */
    public int getBitrateInKilobitsPerSecond() {
        // Integer division by 1024 truncates. For example, 2,048,000 bps gives 2000 Kbps.
        return this.bitrateInBitsPerSecond / 1024;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public int compareTo(QualityLevel that) {
        return QualityLevel.compare( this, that );
    }

    /**
     * Orders by bitrate first, then width, then height. For example, (1000,640,360) sorts before
     * (1000,1280,720). Returns 0 only when all three fields are equal.
     */
    private static int compare( QualityLevel thisQL, QualityLevel thatQL) {
        int ret = thisQL.bitrateInBitsPerSecond - thatQL.bitrateInBitsPerSecond;
        if( ret == 0 ) {
            ret = thisQL.width - thatQL.width;
            if( ret == 0 ) {
                ret = thisQL.height - thatQL.height;
            }
        }
        return ret;
    }

    @Override
    public String toString() {
        // Uses the same truncated 1024-based Kbps value as getBitrateInKilobitsPerSecond.
        return bitrateInBitsPerSecond / 1024 + "Kbps " + width + "x" +height;
    }
}
