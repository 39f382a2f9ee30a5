// Stand-in for the exoplayer2 fork's engine (com.akamai.exoplayer2): not the engine itself; only what the project uses.
package com.akamai.exoplayer2.trackselection;

import com.akamai.exoplayer2.C;
import com.akamai.exoplayer2.Format;
import com.akamai.exoplayer2.source.TrackGroup;
import com.akamai.exoplayer2.source.TrackGroupArray;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Selects by parameters: a renderer may be disabled or have a forced (override) track; otherwise
 * video takes the highest bitrate under the cap, audio the first rendition, text nothing.
 */
public class DefaultTrackSelector extends MappingTrackSelector {

    /** Forces track(s) of one group. */
    public static final class SelectionOverride {
        public final int groupIndex;
        public final int[] tracks;
        public final int length;

        public SelectionOverride(int groupIndex, int... tracks) {
            this.groupIndex = groupIndex;
            this.tracks = Arrays.copyOf(tracks, tracks.length);
            this.length = tracks.length;
        }
    }

    /** Selection constraints. Immutable. */
    public static final class Parameters {
        public static final Parameters DEFAULT = new Parameters(Integer.MAX_VALUE, new HashSet<Integer>(),
                new HashMap<Integer, Map<TrackGroupArray, SelectionOverride>>());

        public final int maxVideoBitrate;
        private final Set<Integer> disabledRenderers;
        private final Map<Integer, Map<TrackGroupArray, SelectionOverride>> selectionOverrides;

        Parameters(int maxVideoBitrate, Set<Integer> disabledRenderers,
                   Map<Integer, Map<TrackGroupArray, SelectionOverride>> selectionOverrides) {
            this.maxVideoBitrate = maxVideoBitrate;
            this.disabledRenderers = disabledRenderers;
            this.selectionOverrides = selectionOverrides;
        }

        public boolean getRendererDisabled(int rendererIndex) {
            return disabledRenderers.contains(rendererIndex);
        }

        /** The override for these groups of the renderer, or null. */
        public SelectionOverride getSelectionOverride(int rendererIndex, TrackGroupArray groups) {
            Map<TrackGroupArray, SelectionOverride> overrides = selectionOverrides.get(rendererIndex);
            return overrides != null ? overrides.get(groups) : null;
        }

        public ParametersBuilder buildUpon() {
            return new ParametersBuilder(this);
        }
    }

    /** Builds {@link Parameters}. */
    public static final class ParametersBuilder {
        private int maxVideoBitrate;
        private final Set<Integer> disabledRenderers;
        private final Map<Integer, Map<TrackGroupArray, SelectionOverride>> selectionOverrides;

        ParametersBuilder(Parameters initialValues) {
            maxVideoBitrate = initialValues.maxVideoBitrate;
            disabledRenderers = new HashSet<>(initialValues.disabledRenderers);
            selectionOverrides = new HashMap<>();
            for (Map.Entry<Integer, Map<TrackGroupArray, SelectionOverride>> e
                    : initialValues.selectionOverrides.entrySet()) {
                selectionOverrides.put(e.getKey(), new HashMap<>(e.getValue()));
            }
        }

        public ParametersBuilder setMaxVideoBitrate(int maxVideoBitrate) {
            this.maxVideoBitrate = maxVideoBitrate;
            return this;
        }

        public ParametersBuilder setRendererDisabled(int rendererIndex, boolean disabled) {
            if (disabled) {
                disabledRenderers.add(rendererIndex);
            } else {
                disabledRenderers.remove(rendererIndex);
            }
            return this;
        }

        public ParametersBuilder setSelectionOverride(int rendererIndex, TrackGroupArray groups,
                                                      SelectionOverride override) {
            Map<TrackGroupArray, SelectionOverride> overrides = selectionOverrides.get(rendererIndex);
            if (overrides == null) {
                overrides = new HashMap<>();
                selectionOverrides.put(rendererIndex, overrides);
            }
            overrides.put(groups, override);
            return this;
        }

        public ParametersBuilder clearSelectionOverrides(int rendererIndex) {
            selectionOverrides.remove(rendererIndex);
            return this;
        }

        public Parameters build() {
            return new Parameters(maxVideoBitrate, disabledRenderers, selectionOverrides);
        }
    }

    private Parameters parameters = Parameters.DEFAULT;

    /**
     * The factory is ignored in this stub, unlike ExoPlayer, where it builds adaptive selections
     * across a group's video tracks.
     */
    public DefaultTrackSelector(TrackSelection.Factory adaptiveTrackSelectionFactory) {
    }

    public Parameters getParameters() {
        return parameters;
    }

    public ParametersBuilder buildUponParameters() {
        return parameters.buildUpon();
    }

    public void setParameters(Parameters parameters) {
        this.parameters = parameters;
        invalidate();
    }

    public void setParameters(ParametersBuilder parametersBuilder) {
        setParameters(parametersBuilder.build());
    }

    @Override
    protected TrackSelection selectTrack(int rendererIndex, int trackType, TrackGroupArray groups) {
        if (parameters.getRendererDisabled(rendererIndex) || groups.length == 0) {
            return null;
        }
        SelectionOverride override = parameters.getSelectionOverride(rendererIndex, groups);
        // An override naming a group or track that does not exist is ignored.
        if (override != null && override.groupIndex >= 0 && override.groupIndex < groups.length
                && override.length > 0 && override.tracks[0] >= 0
                && override.tracks[0] < groups.get(override.groupIndex).length) {
            // Only the override's first track is used here; ExoPlayer builds an adaptive selection
            // when an override names several tracks.
            return new FixedTrackSelection(groups.get(override.groupIndex), override.tracks[0]);
        }
        switch (trackType) {
            case C.TRACK_TYPE_VIDEO:
                // Only the first group is considered here and one fixed track chosen; ExoPlayer
                // weighs every group and can adapt between tracks.
                return selectVideoTrack(groups.get(0));
            case C.TRACK_TYPE_AUDIO:
                // Audio always gets the first track of the first group in this stub; ExoPlayer
                // ranks tracks by language and other preferences.
                return new FixedTrackSelection(groups.get(0), 0);
            default:
                // Text gets no track here, unlike ExoPlayer, which can pick one by preferred
                // language or by a default or forced flag.
                return null;
        }
    }

    /** The highest bitrate within the cap; the lowest one when none is within it. */
    private TrackSelection selectVideoTrack(TrackGroup group) {
        int best = -1;
        int lowest = 0;
        for (int i = 0; i < group.length; i++) {
            Format format = group.getFormat(i);
            if (format.bitrate < group.getFormat(lowest).bitrate) {
                lowest = i;
            }
            if (format.bitrate <= parameters.maxVideoBitrate
                    && (best == -1 || format.bitrate > group.getFormat(best).bitrate)) {
                best = i;
            }
        }
        return new FixedTrackSelection(group, best != -1 ? best : lowest);
    }
}
