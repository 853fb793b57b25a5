package test;

/**
 * Declares no test methods or fields.
 */
public class MapTest
{
}

// EOF
