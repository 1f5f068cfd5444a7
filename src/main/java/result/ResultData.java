/*
 * An immutable pair built from each ActivityResult; resultCode is passed through unchanged.
 */
package result;

import android.content.Intent;

/**
 * What a started activity gave back: its result code and its data, which may be null.
 */
public final class ResultData {
    public final int resultCode;
    public final Intent data;

    public ResultData(int resultCode, Intent data) {
        this.resultCode = resultCode;
        this.data = data;
    }
}
