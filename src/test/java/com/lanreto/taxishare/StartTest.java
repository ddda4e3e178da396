/*
 * Starts the launcher Index under Robolectric and reads the activity it asks to start next, to
 * check where startup sends a user. With nothing stored it goes to Loginas, whose texts must offer
 * both login roles; with a user and a complete user saved locally it goes straight to
 * HomeScreenActivity.
 */
package com.lanreto.taxishare;

import android.app.Activity;
import android.content.Intent;

import com.lanreto.taxishare.Activities.Activities.HomeScreenActivity;
import com.lanreto.taxishare.Activities.Activities.Index;
import com.lanreto.taxishare.Activities.Activities.Loginas;
import com.lanreto.taxishare.Activities.Models.CompleteUser;
import com.lanreto.taxishare.Activities.Models.User;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The README's start command: the launcher sends a new user to the login choice. */
public class StartTest extends AppTest {
    @Test
    public void newUserReachesTheLoginChoice() {
        Activity index = Robolectric.buildActivity(Index.class).setup().get();
        // The shadow records the start request instead of launching it, so the target is read from
        // the intent.
        Intent next = shadowOf(index).getNextStartedActivity();
        assertEquals(Loginas.class.getName(), next.getComponent().getClassName());
        // Building Loginas from that same intent runs it as Index would have started it.
        Activity loginas = Robolectric.buildActivity(Loginas.class, next).setup().get();
        System.out.println("Index -> " + loginas.getClass().getSimpleName() + " shows: " + texts(loginas));
        assertTrue(texts(loginas).contains("[Login as Passenger]"));
        assertTrue(texts(loginas).contains("[Login as Driver]"));
    }

    @Test
    public void storedUserGoesHome() {
        // Both records are saved before Index is built, so its startup sees a stored user.
        local().setUser(new User("Ann", "1", "[]", "secret", "Passenger", "5550000001", 1, "", ""));
        local().setCompleteUser(new CompleteUser("ann@example.com", "", "Female", "", "", "", "", "", "", "", "Passenger", "", ""));
        Activity index = Robolectric.buildActivity(Index.class).setup().get();
        assertEquals(HomeScreenActivity.class.getName(), shadowOf(index).getNextStartedActivity().getComponent().getClassName());
    }
}
