/*
 * Adapts the library's activity-result callback. onActivityResult repacks each result's code and
 * intent into a ResultData and passes it to onResult.
 */
package result;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

public interface ResultCallback extends ActivityResultCallback<ActivityResult> {
    /**
     * Receives the result as a ResultData.
     */
    void onResult(Object result);

    @Override
    default void onActivityResult(ActivityResult result) {
        onResult(new ResultData(result.getResultCode(), result.getData()));
    }
}
