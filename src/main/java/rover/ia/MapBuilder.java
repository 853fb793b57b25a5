package rover.ia;

import java.util.HashMap;
import java.util.Map;

/** holds the movement map of one agent; there is one instance per agent name,
* kept across calls.
*/
public class MapBuilder
{
    private static final Map<String, MapBuilder> instances = new HashMap<>();

    // the cells this agent has moved through
    private final Map<String, Integer> movementMap = new HashMap<>();

    public static synchronized MapBuilder getInstance(String agName)
    {
        return instances.computeIfAbsent(agName, name -> new MapBuilder());
    }

    public synchronized void clearMap()
    {
        movementMap.clear();
    }
}

// EOF
