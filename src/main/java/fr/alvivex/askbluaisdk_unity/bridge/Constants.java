package fr.alvivex.askbluaisdk_unity.bridge;

/**
 * Constants used by the library
 */
final class Constants {

    /**
     * This equals the number of placements before OTHER, STARTUP through PAUSE.
     */
    public static final Integer PLACEMENT_COUNT = 15;
}
