/*
 * Stand-in for the persistence library's BaseModel (not served by any registry). SHInfo and
 * UserTable extend it, but nothing is stored through it, so it is an empty base class. It has no
 * fields, so Gson sees only the subclasses' own fields.
 */
package com.raizlabs.android.dbflow.structure;

public class BaseModel {
}
