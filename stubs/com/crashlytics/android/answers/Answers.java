// Stand-in for com.crashlytics.android.answers.Answers (Answers kit of Fabric, not served): keeps
// the events it is given; sends nothing anywhere.
package com.crashlytics.android.answers;

import java.util.ArrayList;
import java.util.List;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

public class Answers extends Kit {
    public final List<CustomEvent> events = new ArrayList<>();

    public static Answers getInstance() {
        return Fabric.getKit(Answers.class);
    }

    public synchronized void logCustom(CustomEvent event) {
        events.add(event);
    }

    @Override
    public String getIdentifier() {
        return "com.crashlytics.sdk.android:answers";
    }

    @Override
    public String getVersion() {
        return "stand-in";
    }
}
