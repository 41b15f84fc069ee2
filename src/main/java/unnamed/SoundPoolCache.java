/*
 * Holds a SoundPool alongside two maps that start empty and are named for sound and stream ids.
 */
package unnamed;

import android.media.SoundPool;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class SoundPoolCache {

    public final SoundPool soundPool;
    public final Map soundIds;
    public final Map streamIds;

    public SoundPoolCache(SoundPool soundPool) {
        this.soundPool = soundPool;
        // Synchronized wrappers guard single map calls across threads, and LinkedHashMap keeps
        // insertion order when iterating.
        this.soundIds = Collections.synchronizedMap(new LinkedHashMap());
        this.streamIds = Collections.synchronizedMap(new LinkedHashMap());
    }


}
