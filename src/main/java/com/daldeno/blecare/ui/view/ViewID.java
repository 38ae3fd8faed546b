/*
 * Fixed integer constants, with only TAG1001 marked as a view ID resource.
 */
package com.daldeno.blecare.ui.view;

import android.support.annotation.IdRes;

public class ViewID {

    @IdRes
    public static int TAG1001 = 1001;
    public static int TAG1002 = 1002;

    public static int TAG1003 = 1003;
    public static int TAG1004 = 1004;
}
