// Stand-in for the exoplayer2 fork's engine (com.akamai.exoplayer2): not the engine itself; only what the project uses.
package com.akamai.exoplayer2;

/** The windows and periods of what is playing. */
public abstract class Timeline {
    public static final Timeline EMPTY = new Timeline() {
        @Override
        public int getWindowCount() {
            return 0;
        }

        @Override
        public Window getWindow(int windowIndex, Window window) {
            throw new IndexOutOfBoundsException();
        }

        @Override
        public Period getPeriod(int periodIndex, Period period) {
            throw new IndexOutOfBoundsException();
        }
    };

    /** A window: the part of the media that can be played. */
    public static final class Window {
        /** Epoch ms of the window's start, or {@link C#TIME_UNSET} when unknown (on demand). */
        public long windowStartTimeMs = C.TIME_UNSET;
        public long defaultPositionMs;

        public long getDefaultPositionMs() {
            return defaultPositionMs;
        }
    }

    /** A period: a stretch of media, placed in its window. */
    public static final class Period {
        public long positionInWindowMs;

        public long getPositionInWindowMs() {
            return positionInWindowMs;
        }
    }

    public boolean isEmpty() {
        return getWindowCount() == 0;
    }

    public abstract int getWindowCount();

    public abstract Window getWindow(int windowIndex, Window window);

    public abstract Period getPeriod(int periodIndex, Period period);
}
