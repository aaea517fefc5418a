/*
 * Records how a path lookup was resolved as a list of indexes, under a key made of the path and a
 * stream id, so FastPathCache can find it again for the same key. A FastPath starts in BUILDING
 * and gathers indexes through appendIndex or appendIndexes. It then ends through finishOk,
 * finishError or stop. ERROR is a sentinel that DatumAdapter.getValue returns by default when
 * indexes give no value.
 */
package org.talend.maplang.mql.datum;

public class FastPath {

    /**
     * isError compares only by reference, so no other value, null included, counts as an error.
     */
    public static final Object ERROR = new Object();

    public static boolean isError(Object value) {
        return value == ERROR;
    }

    public enum State {
        BUILDING,
        STOPPED,
        OK,
        NOK;
    }

    public static class FastPathKey {

        private String path;
        private StreamId streamId;

        public FastPathKey(String path, StreamId streamId) {
            this.path = path;
            this.streamId = streamId;
        }

        public String getPath() {
            return path;
        }

        @Override
        public String toString() {
            return "FastPathKey [path=" + path + ", streamId=" + streamId + "]";
        }

        /**
         * Hash and equality both use path and streamId, each checked for null, so two keys with
         * both fields null are equal.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((path == null) ? 0 : path.hashCode());
            result = prime * result + ((streamId == null) ? 0 : streamId.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            FastPathKey other = (FastPathKey) obj;
            if (path == null) {
                if (other.path != null) {
                    return false;
                }
            } else if (!path.equals(other.path)) {
                return false;
            }
            if (streamId == null) {
                if (other.streamId != null) {
                    return false;
                }
            } else if (!streamId.equals(other.streamId)) {
                return false;
            }
            return true;
        }
    }

    private FastPathKey key;
    private State state;
    /**
     * Starts at 1, so isOk stays false until setDatumIndex gives a value of zero or less.
     */
    private int datumIndex = 1;
    private FastIndexes fastIndexes;
    private String fullPath;

    public FastPath(FastPathKey key) {
        this.key = key;
        this.state = State.BUILDING;
    }

    public boolean isBuilding() {
        return this.state == State.BUILDING;
    }

    public void appendIndex(int index) {
        // The indexes are created on the first append; until then getFastIndexes returns null and
        // isOk is false.
        if (this.fastIndexes == null) {
            this.fastIndexes = new FastIndexes();
        }
        this.fastIndexes.appendIndex(index);
    }

    public void appendIndexes(FastIndexes indexes) {
        if (this.fastIndexes == null) {
            this.fastIndexes = new FastIndexes();
        }
        this.fastIndexes.appendIndexes(indexes);
    }

    public void finishOk() {
        this.state = State.OK;
    }

    public void finishError() {
        this.state = State.NOK;
    }

    public void stop() {
        this.state = State.STOPPED;
    }

    public boolean isStopped() {
        return this.state == State.STOPPED;
    }

    public FastPathKey getKey() {
        return key;
    }

    public String getPath() {
        return key.getPath();
    }

    public boolean isOk() {
        // All three conditions must hold. For example, state OK with datumIndex 1 gives false.
        // setDatumIndex(0) then makes it true if any index was appended earlier, since only the
        // presence of the FastIndexes object is checked.
        return this.state == State.OK && this.datumIndex <= 0 && this.fastIndexes != null;
    }

    public boolean isNotOk() {
        return this.state == State.NOK;
    }

    public void setDatumIndex(int index) {
        this.datumIndex = index;
        // Changing the datum index clears the collected indexes and their stopped flag, so later
        // appends start from an empty list.
        if (this.fastIndexes != null) {
            this.fastIndexes.reset();
        }
    }

    public int getDatumIndex() {
        return datumIndex;
    }

    public FastIndexes getFastIndexes() {
        return this.fastIndexes;
    }

    public void setFullPath(String fullPath) {
        this.fullPath = fullPath;
    }

    public boolean hasFullPath() {
        return this.fullPath != null;
    }

    public String getFullPath() {
        return this.fullPath;
    }

    @Override
    public String toString() {
        return "FastPath [key=" + key + ", state=" + state + ", datumIndex=" + datumIndex + ", fastIndexes=" + fastIndexes + ", fullPath=" + fullPath + "]";
    }

    /**
     * The short form leaves out the key, because FastPathCache.toString prints the key just before
     * it.
     */
    public String toString(boolean full) {
        if (full) {
            return toString();
        }
        return "FastPath [state=" + state + ", datumIndex=" + datumIndex + ", fastIndexes=" + fastIndexes + ", fullPath=" + fullPath + "]";
    }

}
