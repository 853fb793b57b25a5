/*
 * Declares an empty public class with no fields or methods.
 */
package rover.util;

public class ScenarioParser
{
}

// EOF
