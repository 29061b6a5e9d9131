package com.solrabex.zenratro.ui.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.solrabex.beam.R;
import com.marshalchen.ultimaterecyclerview.UltimateRecyclerView;
import com.solrabex.zenratro.Launcher;
import com.solrabex.zenratro.ServerTestBase;
import com.solrabex.zenratro.ui.dynamic.DynamicActivity;
import com.solrabex.zenratro.ui.dynamic.DynamicScreens;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * The map screen an asset's long-press menu (Directions) opens with the row's "lat|lon" point. Maps never
 * become ready here (no Play services app), so the test plays the host's part and hands the screen
 * a map that records what it is asked to show.
 */
@RunWith(RobolectricTestRunner.class)
public class NavigationActivityTest extends ServerTestBase {

    /** What the screen put on the map. */
    private final List<MarkerOptions> markers = new ArrayList<>();

    /** A stand-in for the Play services side of GoogleMap: every call answers with an empty value. */
    private Object remote(Class<?> type) {
        InvocationHandler handler = (proxy, method, args) -> {
            if (method.getName().equals("addMarker") && args[0] instanceof MarkerOptions) {
                markers.add((MarkerOptions) args[0]);
                return null;
            }
            Class<?> answer = method.getReturnType();
            if (answer == boolean.class) return false;
            if (answer == int.class) return 0;
            if (answer == float.class) return 0f;
            if (answer.isInterface()) return remote(answer);
            return null;
        };
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, handler);
    }

    /** Plays Play services' part once the screen is open: the map is ready and loaded. */
    private NavigationActivity withMap(NavigationActivity screen) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        screen.onMapReady(map());
        screen.onMapLoaded();
        return screen;
    }

    private GoogleMap map() throws Exception {
        Field factory = CameraUpdateFactory.class.getDeclaredField("zza");
        factory.setAccessible(true);
        factory.set(null, remote(ICameraUpdateFactoryDelegate.class));
        return new GoogleMap((IGoogleMapDelegate) remote(IGoogleMapDelegate.class));
    }

    @Test
    public void directionsFromAnAssetsLongPressMenuShowItsPointAndHandItToTheMapsApp() throws Exception {
        DynamicActivity assets = DynamicScreens.openFromMenu(Launcher.signIn("demo", "demo123"), "Assets");
        UltimateRecyclerView list = DynamicScreens.list(DynamicScreens.page(assets, 0), R.id.TableListTemplate6RV);
        DynamicScreens.longPress(assets, DynamicScreens.row(list, 0), "Directions");
        NavigationActivity screen = withMap((NavigationActivity) Launcher.next());
        assertEquals(1, markers.size());
        assertEquals(new LatLng(41.0160, 28.9870), markers.get(0).getPosition());

        screen.findViewById(R.id.git).performClick();
        Intent directions = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, directions.getAction());
        assertEquals("http://maps.google.com/maps?daddr=41.016,28.987", directions.getDataString());
        assertEquals("com.google.android.apps.maps", directions.getPackage());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /** On a first start the map asks for location, and the user's grant in that prompt shows the point. */
    @Test
    public void aLocationGrantInTheMapsPromptShowsThePoint() throws Exception {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), NavigationActivity.class)
                .putExtra("Coordinates", "41,0160|28,9870");
        NavigationActivity screen = Robolectric.buildActivity(NavigationActivity.class, start).setup().get();
        screen.onMapReady(map());
        assertTrue(markers.isEmpty());

        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(1, markers.size());
        assertEquals(new LatLng(41.0160, 28.9870), markers.get(0).getPosition());
    }

    /** Without a point there is nothing to show: the user is told so and the screen closes. */
    @Test
    public void withoutAPointTheScreenCloses() throws Exception {
        NavigationActivity screen = withMap(Robolectric.buildActivity(NavigationActivity.class).setup().get());
        assertTrue(markers.isEmpty());
        press(dialogWith(screen.getString(R.string.coordinate_not_found)), true);
        assertTrue(screen.isFinishing());
    }
}
