/*
 * Creates the home-screen widget through Robolectric's AppWidgetManager shadow for one kept car
 * whose unit accepts this phone. It checks the plate and the closed-lock icon, then clicks the
 * widget root. The click starts CodePadActivity with widgetStartup set, and running the pad from
 * that intent unlocks the unit with no typing. The widget is then redrawn with the open icon.
 */
package com.evlavo.mercedesbenskey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evlavo.mercedesbenskey.deviceutils.DeviceUtils;
import com.evlavo.mercedesbenskey.storageutils.CarData;
import com.evlavo.mercedesbenskey.widget.MbkWidgetProvider;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAppWidgetManager;

import standin.CarUnit;

/**
 * The home-screen widget: the current car and its lock state, and a tap that unlocks it.
 */
public class WidgetTest extends CarsTestBase {

    @Test
    public void widgetShowsTheCarAndItsTapUnlocksIt() {
        bluetoothOn();
        // A secure device is set here just as it is for the two-button pad. The car is kept with
        // PIN, so the pad can unlock without any typing.
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        CarData car = keepCar("1234567", 8, true, PIN);
        CarUnit unit = new CarUnit(car.getStarlinkMac(), car.getStarlinkSerial(), PIN, DeviceUtils.getDeviceUUID(app));

        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(MbkWidgetProvider.class, R.layout.mbk_widget);
        View widget = widgets.getViewFor(id);
        assertEquals("1234567", ((TextView) widget.findViewById(R.id.widget_plate_text)).getText().toString());
        // The view is fetched again because getViewFor reflects the latest update, and the same
        // applies to the final check.
        assertEquals(R.drawable.close_icon, lockIcon(widgets.getViewFor(id)));

        widget.findViewById(R.id.widget_root).performClick();
        Intent tap = shadowOf(app).getNextStartedActivity();
        assertEquals(CodePadActivity.class.getName(), tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra("widgetStartup", false));
        Robolectric.buildActivity(CodePadActivity.class, tap).setup();
        // One second lets the BLE unlock and the widget update finish.
        idle(1000);

        assertFalse(unit.isLocked());
        // the pad's APPWIDGET_UPDATE redrew the widget
        assertEquals(R.drawable.open_icon, lockIcon(widgets.getViewFor(id)));
    }

    private static int lockIcon(View widget) {
        // Compares icons by the drawable resource id the ImageView was set from.
        return shadowOf(((ImageView) widget.findViewById(R.id.widget_lock_icon)).getDrawable()).getCreatedFromResId();
    }
}
