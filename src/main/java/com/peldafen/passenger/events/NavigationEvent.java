/*
 * Carries a navigation request as plain public fields. Each constructor fills only the fields its
 * kind of request needs and leaves the rest at null, zero or false, so a receiver must read the
 * fields that match mType.
 */
package com.peldafen.passenger.events;

import android.content.Context;
import android.os.Bundle;

import com.peldafen.passenger.data.NavigationType;

import java.util.ArrayList;

/**
 * Asks the NavigationManager to show a screen: a fragment (by its nav_* string id) in a container,
 * an activity, or to go back.
 */
public class NavigationEvent {

    public NavigationType mType;
    public int mStringId;
    public ArrayList<Integer> mStringIds;
    public int mContainerId;
    public ArrayList<Integer> mAnimList;
    public boolean mAddBackstack;
    public Bundle mArgs;
    public Context mContext;

    public NavigationEvent(NavigationType type) {
        this.mType = type;
    }

    /**
     * Sets no container, animation list or back-stack flag; only the context travels with the
     * string id.
     */
    public NavigationEvent(NavigationType type, int stringId, Context context) {
        this.mType = type;
        this.mStringId = stringId;
        this.mContext = context;
    }

    public NavigationEvent(NavigationType type, int stringId, int containerId, ArrayList<Integer> animList,
                           boolean addBackstack) {
        // Delegates with a null Bundle, so mArgs stays null rather than empty when no arguments
        // are given.
        this(type, stringId, containerId, animList, addBackstack, null);
    }

    public NavigationEvent(NavigationType type, int stringId, int containerId, ArrayList<Integer> animList,
                           boolean addBackstack, Bundle args) {
        this.mType = type;
        this.mStringId = stringId;
        this.mContainerId = containerId;
        this.mAnimList = animList;
        this.mAddBackstack = addBackstack;
        this.mArgs = args;
    }
}
