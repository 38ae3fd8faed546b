/*
 * Menu entry with a display name, a target URL and an image reference, all set by the constructor.
 * UserInfo carries a list of these.
 */
package com.daldeno.blecare.data.db;

@SuppressWarnings("unused")
public class AppMenu {
    public AppMenu(String name, String menuUrl, String menuImage) {
        MENU_NAME = name;
        MENU_URL = menuUrl;
        MENU_IMAGE = menuImage;
    }

    public String MENU_NAME;

    public String MENU_URL;

    public String MENU_IMAGE;
}
