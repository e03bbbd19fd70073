package crc.carsapp.modules.tellme;

public interface TellMeConstants {
    /**
     * Call setResult with this request code when the user chooses to explicitly turn off TellMe while still in DM
     */
    public static final int STOP_TELL_ME_RESULT_CODE = 101;
    /**
     * The positive codes are user choices; 0 and 1 below report speech progress instead.
     */
    public static final int GOTO_MAP_RESULT_CODE = 102;
    /**
     * Call setResult with this request code when the user finished listening to TellMe
     */
    public static final int FINISHED_SPEAKING_RESULT_CODE = 0;
    /**
     * Call setResult with this request code when the Activity will begin reading its contents to the user
     */
    public static final int WILL_SPEAK_RESULT_CODE = 1;
    
}
