/*
 * DBFlow model holding a name, a MAC, an integer ISZT and a CLASS_NAME. The name and CLASS_NAME
 * default to empty strings.
 */
package com.daldeno.blecare.data.db;

import com.raizlabs.android.dbflow.structure.BaseModel;

@SuppressWarnings("unused")
public class SHInfo extends BaseModel {
    public String USER_NAME = "";
    public String MAC;
    public int ISZT;
    public String CLASS_NAME = "";
}
