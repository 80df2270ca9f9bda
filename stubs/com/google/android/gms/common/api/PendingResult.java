// Stand-in for Google Play services' pending result: the stand-in servers answer at once, so
// await() hands back the result they made.
package com.google.android.gms.common.api;

public class PendingResult<R> {

    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public R await() {
        // Unlike the real await, allowed on the main thread.
        return result;
    }
}
