// Stand-in for the exoplayer2 fork's engine (com.akamai.exoplayer2): not the engine itself; only what the project uses.
package com.akamai.exoplayer2.trackselection;

import com.akamai.exoplayer2.source.TrackGroupArray;

/** Maps the track groups to renderers, then selects from each renderer's groups. */
public abstract class MappingTrackSelector extends TrackSelector {

    /** The groups mapped to each renderer. */
    public static final class MappedTrackInfo {
        public static final int RENDERER_SUPPORT_NO_TRACKS = 0;
        public static final int RENDERER_SUPPORT_UNSUPPORTED_TRACKS = 1;
        public static final int RENDERER_SUPPORT_PLAYABLE_TRACKS = 3;

        private final int[] rendererTrackTypes;
        private final TrackGroupArray[] rendererTrackGroups;

        MappedTrackInfo(int[] rendererTrackTypes, TrackGroupArray[] rendererTrackGroups) {
            this.rendererTrackTypes = rendererTrackTypes;
            this.rendererTrackGroups = rendererTrackGroups;
        }

        public TrackGroupArray getTrackGroups(int rendererIndex) {
            return rendererTrackGroups[rendererIndex];
        }

        /** Every mapped track is playable; a type with no tracks has no support to report. */
        public int getTypeSupport(int trackType) {
            int support = RENDERER_SUPPORT_NO_TRACKS;
            for (int i = 0; i < rendererTrackTypes.length; i++) {
                if (rendererTrackTypes[i] == trackType && rendererTrackGroups[i].length > 0) {
                    support = RENDERER_SUPPORT_PLAYABLE_TRACKS;
                }
            }
            return support;
        }
    }

    private MappedTrackInfo currentMappedTrackInfo;

    /** Null until tracks were first selected. */
    public final MappedTrackInfo getCurrentMappedTrackInfo() {
        return currentMappedTrackInfo;
    }

    @Override
    public final TrackSelectionArray selectTracks(int[] rendererTrackTypes, TrackGroupArray[] rendererTrackGroups) {
        if (currentMappedTrackInfo == null || currentMappedTrackInfo.rendererTrackGroups != rendererTrackGroups) {
            currentMappedTrackInfo = new MappedTrackInfo(rendererTrackTypes, rendererTrackGroups);
        }
        TrackSelection[] selections = new TrackSelection[rendererTrackGroups.length];
        for (int i = 0; i < rendererTrackGroups.length; i++) {
            selections[i] = selectTrack(i, rendererTrackTypes[i], rendererTrackGroups[i]);
        }
        return new TrackSelectionArray(selections);
    }

    /** Returns the renderer's selection, or null to leave it without a track. */
    protected abstract TrackSelection selectTrack(int rendererIndex, int trackType, TrackGroupArray groups);
}
