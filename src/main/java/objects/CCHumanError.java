/*
 * Holds an error code paired with its message text; both stay null after the no-argument
 * constructor until set.
 */
package objects;

import objects.blocks.CCHumanErrorCode;

public class CCHumanError {
    private CCHumanErrorCode code;
    private String error;

    public CCHumanError () {

    }

    public CCHumanError (CCHumanErrorCode code, String error) {
        this.code = code;
        this.error = error;
    }

    public CCHumanErrorCode getCode() {
        return code;
    }

    public String getError() {
        return error;
    }

    public void setCode (CCHumanErrorCode code) {
        this.code = code;
    }

    public void setError (String error) {
        this.error = error;
    }
}
