package fr.alvivex.askbluaisdk_unity.bridge;

/**
 * Constants used by the library
 */
final class Constants {

    /**
     * This equals the number of placements before OTHER, STARTUP through PAUSE.
     */
    public static final Integer PLACEMENT_COUNT = 15;

    /**
     * Version of the service API, sent as apiVersion with every event and request.
     */
    public static final Integer API_VERSION = 1;
}
