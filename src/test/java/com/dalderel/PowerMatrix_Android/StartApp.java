package com.dalderel.PowerMatrix_Android;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.Phone;

/**
 * The app's start under Robolectric, as a phone runs it: the local cloud up, Bluetooth on, PMTApp
 * and LaunchActivity, the first-launch on-boarding walked by tapping its buttons (the location
 * permission granted when asked), then AppActivity's venues. Prints what each screen shows.
 * Run: mvn -B -ntp test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        Phone.ready();
        Phone.startAsNewUser(StartApp::print);
    }

    private static void print(Activity activity) {
        StringBuilder screen = new StringBuilder("\n== " + activity.getClass().getSimpleName());
        if (activity instanceof FragmentActivity) {
            for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
                screen.append(" / ").append(fragment.getClass().getSimpleName());
                for (Fragment child : fragment.getChildFragmentManager().getFragments()) {
                    screen.append(" > ").append(child.getClass().getSimpleName());
                }
            }
        }
        for (String text : Phone.texts(activity)) {
            screen.append("\n   ").append(text.replace('\n', ' '));
        }
        System.out.println(screen);
    }
}
