package com.lorrenix.proapp.network;

import retrofit2.Call;

/**
 * Class containing helper methods applicable to all types of {@link Call}s.
 */
public class RetrofitCallHelper {

    /**
     * Cancels the given calls and does nothing to the null-references.
     *
     * @param calls Calls to cancel.
     */
    public static void cancelCalls(Call... calls) {
        // A null array, an empty array and null entries are all skipped, so fields that were never
        // assigned can be passed directly.
        if (calls != null && calls.length != 0) {
            for (Call call : calls) {
                if (call != null) {
                    call.cancel();
                }
            }
        }
    }

}
