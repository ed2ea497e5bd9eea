package com.cydatra.stripeimport;

/**
 * The error class is used internally to track errors.
 * It should not be used by the user.
 */
public final class Error {
    /**
     * Messages accumulate across calls until clear() is called; every message ends with a newline,
     * so get() returns one message per line.
     */
    private final StringBuilder error = new StringBuilder();
    private static Error instance = null;
    private Language language = Language.English;
    private Mode mode = Mode.Full;

    /**
     * Private Constructor for the Singleton pattern
     */
    private Error() {
    }

    /**
     * Get the instance of the Error class.
     * @return The instance of the Error class.
     */
    public static Error getInstance() {
        // Lazy creation without synchronization; two threads calling this at the same time could
        // each create an instance.
        if (instance == null) {
            instance = new Error();
        }
        return instance;
    }

    /**
     * Append a new error message followed by a new line.
     *
     * @param error The new message
     */
    public void appendLine(Message error) {
        append(switchLanguage(error) + "\n");
    }

    /**
     * Append a new error line.
     *
     * @param error The error line
     */
    private void append(String error) {
        this.error.append(error);
    }

    /**
     * Get all error messages
     *
     * @return All (new line separated) error messages
     */
    public String get() {
        return error.toString();
    }

    /**
     * Remove all error messages
     */
    public void clear() {
        error.setLength(0);
    }

    /**
     * Parse a message based on the current selected language
     *
     * @param msg The message to parse
     * @return parsed message
     */
    private String switchLanguage(Message msg) {
        switch (language) {
            // Only the text for the current language is stored, so changing the language later
            // does not re-translate earlier messages.
            case English -> {return msg.english();}
            case German -> {return msg.german();}
        }
        // Reached only if a constant is added to Language without a case here, or if language was
        // set to null (the switch then throws before reaching this line).
        throw new IllegalArgumentException();
    }

    /**
     * Get the current chosen language
     *
     * @return The current chosen language
     */
    public Language getLanguage() {
        return language;
    }

    /**
     * Set the current language for the error reporting.
     * Possible values are defined in the enum class.
     *
     * @param language The language to set
     */
    public void setLanguage(Language language) {
        this.language = language;
    }

    /**
     * Get the mode of errors
     *
     * @return The mode of errors
     */
    public Mode getMode() {
        return mode;
    }

    /**
     * Set the mode of errors.
     * Possible values are defined in the enum class.
     *
     * @param mode The mode that errors should use
     */
    public void setMode(Mode mode) {
        this.mode = mode;
    }

    /**
     * This enum holds all the possible languages
     * and their languageAbbreviations, that can be parsed to the API.
     */
    public enum Language {
        /**
         * The abbreviation is sent as the "lang" parameter on every GET and POST.
         */
        English(1, "en"),
        German(2, "de");

        final int id;
        final String abbreviation;

        /**
         * This is the constructor for the Language enum.
         *
         * @param id           The id of the language
         * @param abbreviation The abbreviation of the language
         */
        Language(int id, String abbreviation) {
            this.id = id;
            this.abbreviation = abbreviation;
        }

        /**
         * Get the ID of the language.
         *
         * @return The ID of the language
         */
        public int id() {
            return id;
        }

        /**
         * Get the two letter abbreviation of the language.
         *
         * @return The two letter abbreviation of the language
         */
        public String abbreviation() {
            return abbreviation;
        }

    }

    /**
     * Full adds exception text, field names and generic "request failed" lines; Brief leaves those
     * out but still records the remaining messages.
     */
    public enum Mode {
        Brief,
        Full
    }

    /**
     * Both texts are built up front; switchLanguage picks one when the message is appended.
     */
    public record Message (String english, String german) {
    }
}
