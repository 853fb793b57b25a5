package rover.base;

/**
 * The scenario map's vocabulary: what a cell of the grid can hold.
 */
public class Map {

    /**
     * Each item has a code, its key in a Grid, and a lowercase name, the one that agents, the
     * mas2j and the scenario file use.
     */
    public enum GridItem {
        AGENT(1, "agent"),
        BASE(2, "base"),
        OBSTACLE(3, "obstacle"),
        DIAMOND(4, "diamond"),
        GOLD(5, "gold"),
        SCAN_REGION(6, "scan_region");

        private final int code;
        private final String name;

        GridItem(int code, String name) {
            this.code = code;
            this.name = name;
        }

        public int getCode() {
            return code;
        }

        public String getName() {
            return name;
        }

        /**
         * Returns null when no item has the code.
         */
        public static GridItem fromCode(int code) {
            for (GridItem item : values()) {
                if (item.code == code)
                    return item;
            }
            return null;
        }

        /**
         * Case is ignored, so "Gold" gives GOLD. Returns null when no item has the name.
         */
        public static GridItem fromString(String name) {
            for (GridItem item : values()) {
                if (item.name.equalsIgnoreCase(name))
                    return item;
            }
            return null;
        }
    }
}
