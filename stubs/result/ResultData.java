package result;

import android.content.Intent;

/** Stand-in for the activity result that the Browser plugin's version (not served) hands on. */
public final class ResultData {
    public final int resultCode;
    public final Intent data;

    public ResultData(int resultCode, Intent data) {
        this.resultCode = resultCode;
        this.data = data;
    }
}
