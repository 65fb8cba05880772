/*
 * Turns the numeric response codes of in-app billing into enum constants by position, so the order
 * in which the constants are declared is their numeric value.
 */
package com.ralvavan.vending.inapp;

/**
 * Constants of Google Play in-app billing (v2).
 */
public class Consts
{
    /**
     * Response codes of the market billing service, in the order of their numeric values.
     */
    public enum ResponseCode
    {
        RESULT_OK,
        RESULT_USER_CANCELED,
        RESULT_SERVICE_UNAVAILABLE,
        RESULT_BILLING_UNAVAILABLE,
        RESULT_ITEM_UNAVAILABLE,
        RESULT_DEVELOPER_ERROR,
        RESULT_ERROR;

        /**
         * Looks up by ordinal, not by name. Any code outside 0 to 6, such as -1 or 7, becomes
         * RESULT_ERROR instead of throwing, so inserting or reordering constants changes every
         * mapping.
         */
        public static ResponseCode valueOf(int index)
        {
            ResponseCode[] values = ResponseCode.values();
            if (index < 0 || index >= values.length)
            {
                return RESULT_ERROR;
            }
            return values[index];
        }
    }
}
