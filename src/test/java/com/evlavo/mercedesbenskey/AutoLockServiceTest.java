/*
 * Checks the auto-lock service from start to finish. It is started with a remaining time of 300
 * for an unlocked car, and must go to the foreground under notification id 421. Later it must mark
 * the car locked in LocalStorage, broadcast a widget update aimed at MbkWidgetProvider, and stop
 * itself.
 */
package com.evlavo.mercedesbenskey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;

import com.evlavo.mercedesbenskey.services.AutoLockService;
import com.evlavo.mercedesbenskey.storageutils.LocalStorage;
import com.evlavo.mercedesbenskey.widget.MbkWidgetProvider;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowService;

public class AutoLockServiceTest extends AppTestBase {

    @Test
    public void whenTheTimeIsUpTheCarIsLockedTheWidgetRefreshedAndTheServiceStops() {
        // The car starts unlocked, so a locked reading later can only come from the service.
        LocalStorage.getInstace(app).setVehicleLocked(false);
        Intent start = new Intent(app, AutoLockService.class)
                .putExtra(AutoLockService.REMAINING_TIME_FOR_AUTO_LOCK, 300L);
        ShadowService service = shadowOf(Robolectric.buildService(AutoLockService.class, start)
                .create().startCommand(0, 1).get());

        assertEquals(421, service.getLastForegroundNotificationId());
        assertFalse(LocalStorage.getInstace(app).getIsVehicleLocked());
        // Polls until the service has called stopSelf; the lock flag and the broadcast are read
        // only after that point.
        waitFor(service::isStoppedBySelf);
        assertTrue(LocalStorage.getInstace(app).getIsVehicleLocked());
        // Index 0 expects the widget update to be the first broadcast the app sent in this test.
        Intent update = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, update.getAction());
        assertEquals(MbkWidgetProvider.class.getName(), update.getComponent().getClassName());
    }
}
