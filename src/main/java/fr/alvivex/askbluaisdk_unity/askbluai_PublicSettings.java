package fr.alvivex.askbluaisdk_unity;

/**
 * List of globals and definitions
 */
public final class askbluai_PublicSettings {
    /// <summary>
    /// User helped the developer a lot.
    /// </summary>
    public static float askbluai_Helped_A_LOT      = 0.75f;

    /// <summary>
    /// User helped the developer a little.
    /// </summary>
    public static float askbluai_Helped_A_LITTLE   = 0.25f;

    /// <summary>
    /// User did not help the developer.
    /// </summary>
    public static float askbluai_Helped_NO  = 0.0f;

    /// <summary>
    /// Task placements.
    /// </summary>
    public enum askbluai_Placement {
        /**
         * Each number is the integer exchanged with Unity. fromInteger decodes by its own switch
         * rather than from this field, so a new or renumbered constant needs a matching case there
         * and on the Unity side.
         */
        STARTUP(0),
        HOME_IN(1),
        HOME_OUT(2),
        STAGE_IN(3),
        STAGE_OUT(4),
        MENU_IN(5),
        MENU_OUT(6),
        STORE_IN(7),
        STORE_OUT(8),
        ACHIEVEMENT_IN(9),
        ACHIEVEMENT_OUT(10),
        SETTINGS_IN(11),
        SETTINGS_OUT(12),
        IN_GAME(13),
        PAUSE(14),
        OTHER(15);

        /**
         * Convert a placement value received from Unity into an enum
         * @param _value integer received from Unity
         * @return Placement enum or OTHER in case of error
         */
        public static askbluai_Placement fromInteger(int _value) {
            // Any value outside 0..14, negatives included, falls through to OTHER. Its own value
            // 15 is not listed either, but it still decodes to OTHER, so every constant
            // round-trips through getValue and fromInteger.
            switch(_value) {
                case 0:
                    return STARTUP;
                case 1:
                    return HOME_IN;
                case 2:
                    return HOME_OUT;
                case 3:
                    return STAGE_IN;
                case 4:
                    return STAGE_OUT;
                case 5:
                    return MENU_IN;
                case 6:
                    return MENU_OUT;
                case 7:
                    return STORE_IN;
                case 8:
                    return STORE_OUT;
                case 9:
                    return ACHIEVEMENT_IN;
                case 10:
                    return ACHIEVEMENT_OUT;
                case 11:
                    return SETTINGS_IN;
                case 12:
                    return SETTINGS_OUT;
                case 13:
                    return IN_GAME;
                case 14:
                    return PAUSE;
            }
            // Unknown input never throws. It is folded into OTHER, so it cannot be told apart from
            // a real OTHER.
            return OTHER;
        }

        /**
         * Used to translate enum in integer to send to Unity
         * @return the integer value
         */
        public int getValue(){ return value;}

        /**
         * The integer is stored explicitly rather than taken from ordinal(), so reordering the
         * constants does not change what is sent to Unity.
         */
        private final int value;

        askbluai_Placement(int value)
        {
            this.value = value;
        }
    }

    /// <summary>
    /// MicroTransaction / Ad definition enum
    /// </summary>
    public enum askbluai_MAWhy
    {
        /**
         * These values must match the reason integers used on the Unity side and the cases in
         * fromInteger below.
         */
        PROGRESS(0),
        VIRTUAL_CURRENCY(1),
        NO_ADS(2),
        SAVE_ME(3),
        OTHER(4);

        /**
         * Convert a reason value received from Unity into an enum
         * @param _value integer received from Unity
         * @return Reason enum or OTHER in case of error
         */
        public static askbluai_MAWhy fromInteger(int _value) {
            // 4 and any out-of-range value both become OTHER.
            switch(_value) {
                case 0:
                    return PROGRESS;
                case 1:
                    return VIRTUAL_CURRENCY;
                case 2:
                    return NO_ADS;
                case 3:
                    return SAVE_ME;
            }
            return OTHER;
        }

        /**
         * Used to translate enum in integer to send to Unity
         * @return the integer value
         */
        public int getValue(){ return value;}

        private final int value;

        askbluai_MAWhy(int value)
        {
            this.value = value;
        }
    }

    /// <summary>
    /// Game Mode definition enum
    /// </summary>
    public enum askbluai_Mode
    {
        RELEASE(0),
        DEBUG(1);

        /**
         * Convert a mode value received from Unity into an enum
         * @param _value integer received from Unity
         * @return Mode enum or RELEASE in case of error
         */
        public static askbluai_Mode fromInteger(int _value) {
            // Only 1 selects DEBUG. Every other value, including 0 and garbage, gives RELEASE, so
            // a bad mode integer can never turn on DEBUG.
            switch(_value) {
                case 1:
                    return DEBUG;
            }
            return RELEASE;
        }

        /**
         * Used to translate enum in integer to send to Unity
         * @return the integer value
         */
        public int getValue(){ return value;}

        private final int value;

        askbluai_Mode(int value)
        {
            this.value = value;
        }
    }

    /// <summary>
    /// Game flow position definition enum
    /// </summary>
    public enum askbluai_How
    {
        NORMAL(0),
        CLOSE(1),
        LARGE(2);

        /**
         * Convert a position value received from Unity into an enum
         * @param _value integer received from Unity
         * @return Position enum or NORMAL in case of error
         */
        public static askbluai_How fromInteger(int _value) {
            // 0 and any unlisted value both give NORMAL. For example, 3 or -1 read as NORMAL.
            switch(_value){
                case 1:
                    return CLOSE;
                case 2:
                    return LARGE;
            }
            return NORMAL;
        }

        /**
         * Used to translate enum in integer to send to Unity
         * @return the integer value
         */
        public int getValue(){ return value;}

        private final int value;

        askbluai_How(int value)
        {
            this.value = value;
        }
    }

    /// <summary>
    /// Difficulty definition enum
    /// </summary>
    public enum askbluai_Diff
    {
        DEFAULT(0),
        EASIER(1),
        HARDER(2),
        REF(3);

        /**
         * Convert a difficulty value received from Unity into an enum
         * @param _value integer received from Unity
         * @return Difficulty enum or DEFAULT in case of error
         */
        public static askbluai_Diff fromInteger(int _value) {
            // An unlisted value is read as DEFAULT, the same as 0, so an out-of-range difficulty
            // looks like no change.
            switch(_value){
                case 1:
                    return EASIER;
                case 2:
                    return HARDER;
                case 3:
                    return REF;
            }
            return DEFAULT;
        }

        /**
         * Used to translate enum in integer to send to Unity
         * @return the integer value
         */
        public int getValue(){ return value;}

        private final int value;

        askbluai_Diff(int _value)
        {
            this.value = _value;
        }
    }

    /// <summary>
    /// Game flow result definition enum
    /// </summary>
    public enum askbluai_Result
    {
        FAIL(0),
        SUCCEED(1),
        GIVEUP(2),
        DRAW(3);

        /**
         * Convert a result value received from Unity into an enum
         * @param _value integer received from Unity
         * @return Result enum or FAIL in case of error
         */
        public static askbluai_Result fromInteger(int _value) {
            // An unlisted value is reported as FAIL. For example, 7 counts as a failed stage, not
            // as an error.
            switch(_value) {
                case 1:
                    return SUCCEED;
                case 2:
                    return GIVEUP;
                case 3:
                    return DRAW;
            }
            return FAIL;
        }

        /**
         * Used to translate enum in integer to send to Unity
         * @return the integer value
         */
        public int getValue(){ return value;}

        private final int value;

        askbluai_Result(int _value)
        {
            this.value = _value;
        }
    }
}
