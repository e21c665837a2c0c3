package com.lansatro.commons.utils;

import android.app.Activity;

import com.google.gson.Gson;

/**
 * Hooks between the app and the editor, and shared instances.
 */
public class Stuff {

    public static Gson sGson = new Gson();

    public static IPurchases sPurchasesInterface;
    public static ISceneConnection sSceneInterface;
    public static IWidgets sWidgetsInterface;

    public interface IPurchases {
        boolean isUnlocked(String name);
    }

    public interface ISceneConnection {
        boolean isItemInUse(String name);

        void updateCustomItems();
    }

    public interface IWidgets {
        void showTutorials(Activity c);
    }
}
