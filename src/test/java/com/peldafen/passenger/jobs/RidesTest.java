/*
 * Checks the navigation drawer and the rides overview of MainActivity against rides made with
 * placeOrder and moved on with dispatch in standins.backend. openMain starts MainActivity and
 * waits for MainFragment, and menu fires a drawer item by its id. The overview test adds eleven
 * completed rides and one accepted ride. It then scrolls the list to its end again and again and
 * counts GET /rides/past requests to tell the pages of past rides apart.
 */
package com.peldafen.passenger.jobs;

import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.peldafen.passenger.AppTestBase;
import com.peldafen.passenger.MainActivity;
import com.peldafen.passenger.R;
import com.peldafen.passenger.data.adapters.RidesAdapter;
import com.peldafen.passenger.fragments.ActiveRideFragment;
import com.peldafen.passenger.fragments.MainFragment;
import com.peldafen.passenger.fragments.OrdersOverviewFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.*;

/**
 * Jobs 14 and 32: the drawer with the count of active rides, and the overview of the rides.
 */
public class RidesTest extends AppTestBase {

    private MainActivity openMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        screen(main, MainFragment.class);
        return main;
    }

    /**
     * performIdentifierAction runs the item's action as a tap in the drawer would, without the
     * drawer being opened first.
     */
    private static void menu(MainActivity main, int item) {
        ((NavigationView) view(main, R.id.drawer_nav_view)).getMenu().performIdentifierAction(item, 0);
    }

    @Test
    public void drawerShowsTheActiveRides() throws Exception {
        signIn("anna@example.com", true);
        // One ride is set to active and one to accepted, yet the badge must read 1, so only one of
        // these states counts toward it.
        standins.backend.dispatch(placeOrder(60), "active");
        standins.backend.dispatch(placeOrder(120), "accepted");
        MainActivity main = openMain();
        TextView badge = (TextView) ((NavigationView) view(main, R.id.drawer_nav_view)).getMenu()
                .findItem(R.id.nav_drawer_reservations).getActionView();
        await("the badge", () -> badge.getVisibility() == View.VISIBLE);
        assertEquals("1", badge.getText().toString());
        click(main, R.id.toolbar_hamburger);
        DrawerLayout drawer = (DrawerLayout) view(main, R.id.rootview);
        // The drawer is drawn onto an offscreen bitmap inside the wait because DrawerLayout
        // advances its opening as it is drawn; the size comes from the laid-out layout.
        android.graphics.Canvas screen = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(
                drawer.getWidth(), drawer.getHeight(), android.graphics.Bitmap.Config.ARGB_8888));
        await("the open drawer", () -> {
            drawer.getRootView().draw(screen);
            return drawer.isDrawerOpen(view(main, R.id.drawer_nav_view));
        });
    }

    @Test
    public void overviewListsActiveThenPastRidesPageByPage() throws Exception {
        signIn("anna@example.com", true);
        // Eleven completed rides are one more than the first page of 10 asserted below, so
        // scrolling must fetch a page holding the eleventh ride and then an empty page.
        for (int i = 1; i <= 11; i++) {
            standins.backend.dispatch(placeOrder(60 + i), "completed");
        }
        String reserved = placeOrder(30);
        standins.backend.dispatch(reserved, "accepted");
        MainActivity main = openMain();
        menu(main, R.id.nav_drawer_reservations);
        screen(main, OrdersOverviewFragment.class);
        ExpandableListView list = (ExpandableListView) view(main, R.id.orders_overview_list);
        await("the rides", () -> list.getExpandableListAdapter() != null && ((RidesAdapter) list.getExpandableListAdapter()).getPastCount() > 0);
        RidesAdapter rides = (RidesAdapter) list.getExpandableListAdapter();
        // Group 1 holds the single accepted ride.
        assertEquals(1, rides.getChildrenCount(1));
        assertEquals(10, rides.getPastCount());
        // Selecting the last flat position stands in for scrolling to the bottom, which is what
        // asks for the next page.
        list.setSelection(list.getCount() - 1);
        await("the next page", () -> rides.getPastCount() == 11);
        list.setSelection(list.getCount() - 1);
        // Requests count the pages: 1 for the first 10 rides, 2 for the eleventh ride, and 3 for
        // the empty page.
        await("the last, empty page", () -> standins.backend.requests().stream().filter(r -> r.equals("GET /rides/past")).count() == 3);
        // Scrolling away and back to the end after the empty page must not ask again, so the count
        // stays at 3.
        list.setSelection(0);
        list.setSelection(list.getCount() - 1);
        await("no more pages", () -> true);
        assertEquals(3, standins.backend.requests().stream().filter(r -> r.equals("GET /rides/past")).count());

        // The packed position of group 1, child 0, which is the accepted ride, is turned into a
        // flat position for the click, and it must open ActiveRideFragment.
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 0)), 0);
        ActiveRideFragment active = screen(main, ActiveRideFragment.class);
        assertNotNull(active);
    }

    @Test
    public void emptyOverviewStartsAnOrder() {
        signIn("anna@example.com", true);
        MainActivity main = openMain();
        menu(main, R.id.nav_drawer_reservations);
        screen(main, OrdersOverviewFragment.class);
        // With no rides the emptyview is shown, and clicking it must lead back to MainFragment.
        await("the empty view", () -> view(main, R.id.emptyview).getVisibility() == View.VISIBLE);
        click(main, R.id.emptyview);
        screen(main, MainFragment.class);
    }
}
