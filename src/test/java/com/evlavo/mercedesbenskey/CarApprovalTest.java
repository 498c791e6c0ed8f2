/*
 * Checks what CodePadActivity's start does with each kept car's approval, as the backend reports
 * it. An unapproved car the backend still knows is marked approved. A car whose driver was removed
 * is deleted with a dialog naming its plate, and a pad left with no car goes to
 * ActivationActivity. Each test sets up the backend first, then starts the pad and waits on
 * storage or on the backend's request log, since the checks end at no fixed time.
 */
package com.evlavo.mercedesbenskey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.evlavo.mercedesbenskey.storageutils.CarData;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class CarApprovalTest extends CarsTestBase {

    /**
     * Plates: this one stays known to the backend, while REMOVED has this phone dropped as its
     * driver.
     */
    private static final String APPROVED = "1234567";
    private static final String REMOVED = "7654321";

    /** Each stored car is asked about by its plate, also once the user has named it. */
    @Test
    public void padStartUpdatesApprovedCarAndDeletesRemovedOne() {
        CarData approved = keepCar(APPROVED, 101, false, PIN);
        // keepCar stores cars as approved, so this one is saved again unapproved; only the pad's
        // check can then set the flag.
        approved.setApproved(false);
        storage.saveCar(approved, false);
        CarData removed = keepCar(REMOVED, 202, false, PIN);
        // The friendly name must not stop the check from finding the car by its plate.
        removed.setFriendlyName("Work van");
        storage.saveCar(removed, false);
        backend.removeDriver(REMOVED, PHONE);
        storage.setCurrentCarPlate(APPROVED);

        startPad();
        waitFor(() -> storage.loadCar(REMOVED) == null);
        // latestDialogText joins title and message with |, so the message must be the removed
        // plate, a space, then the removal notice.
        waitFor(() -> latestDialogText() != null && latestDialogText().endsWith(
                "|" + REMOVED + " " + app.getString(R.string.driver_was_removed_from_owner_body)));
        assertTrue(storage.loadCar(APPROVED).isApproved());
        // Only the approved car is left.
        assertEquals(1, storage.loadAllCars().length);
    }

    /** A driver's car is asked about again while its owner has not yet approved the driver. */
    @Test
    public void aCarWaitingForTheOwnersApprovalIsApprovedOnceTheOwnerApproves() {
        CarData waiting = keepCar(APPROVED, 101, false, PIN);
        waiting.setApproved(false);
        storage.saveCar(waiting, true);
        // The backend answers that this driver still awaits the owner.
        backend.setWaiting(APPROVED, PHONE, true);

        startPad();
        // Waits for at least one MBKcheckIfRegistered request, so the unchanged flag below is read
        // after a real answer.
        waitFor(() -> backend.requests().stream().anyMatch(r -> r.endsWith("/MBKcheckIfRegistered")));
        assertFalse(storage.loadCar(APPROVED).isApproved());
        // Once the owner approves, a later check must approve the car, so the pad has to keep
        // asking.
        backend.setWaiting(APPROVED, PHONE, false);
        waitFor(() -> storage.loadCar(APPROVED).isApproved());
    }

    /** Its only car removed, the pad is left and reopened before its message is answered. */
    @Test
    public void aPadReopenedAfterItsOnlyCarWasRemovedGoesToActivation() {
        keepCar(REMOVED, 202, false, PIN);
        backend.removeDriver(REMOVED, PHONE);
        ActivityController<CodePadActivity> pad = startPad();
        waitFor(() -> storage.loadCar(REMOVED) == null);
        // Resuming with no car left makes the pad finish itself.
        pad.pause().resume();
        assertTrue(pad.get().isFinishing());
        pad.pause().stop().destroy();
        // ActivationActivity must be among the activities the pad started.
        Intent next = shadowOf(pad.get()).getNextStartedActivity();
        assertEquals(ActivationActivity.class.getName(), next.getComponent().getClassName());
    }
}
