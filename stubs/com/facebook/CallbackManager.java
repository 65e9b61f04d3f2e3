// Stand-in for the Facebook SDK's CallbackManager (social sign-in and sharing, not served by Maven
// Central). It keeps the callbacks a share button registered and counts the activity results it is
// handed; nothing is sent anywhere.
package com.facebook;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class CallbackManager {
    public final List<FacebookCallback<?>> callbacks = new ArrayList<>();
    public int results = 0;

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        ++results;
        return false;
    }

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }
}
