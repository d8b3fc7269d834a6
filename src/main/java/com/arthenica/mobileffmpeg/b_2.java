package com.arthenica.mobileffmpeg;

import java.util.Date;

public class b_2 {

    /**
     * Only the arguments are handed on; the new Date is not kept.
     */
    public b_2(long executionId, String[] arguments) {
        new Date();
        FFmpeg.argumentsToString(arguments);
    }

}
