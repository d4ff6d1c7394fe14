/*
 * Runs the ticket-check flows for an event whose card leads to the ticket screen
 * (EventbriteLoginFragment), starting from a logged-in account on the Ticketed Gala card. A ticket
 * is verified in one of three ways: email and order id typed on the ticket screen, a barcode
 * handed to the scanner's result handler, or the order form opened from the scanner. Each success
 * lands on the badges list, where the server's attendee record or the prefilled new-badge form
 * shows the verified holder. The last test follows the buy-tickets link to the ticket page that
 * the server serves.
 */
package com.brivivel.android.app;

import android.content.Intent;

import com.brivivel.android.app.activities.MainActivity;
import com.brivivel.android.app.fragments.BadgesListFragment;
import com.brivivel.android.app.fragments.eventbrite.BarcodeScannerFragment;
import com.brivivel.android.app.fragments.eventbrite.EventbriteLoginFragment;
import com.brivivel.android.app.fragments.eventbrite.EventbriteOrderFragment;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import stubserver.Server;
import stubserver.State;

import static com.brivivel.android.app.AppRun.alert;
import static com.brivivel.android.app.AppRun.content;
import static com.brivivel.android.app.EventsTest.click;
import static com.brivivel.android.app.EventsTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Eventbrite tickets: verify by email and order, by barcode, by the order form; buy tickets. */
@RunWith(RobolectricTestRunner.class)
public class EventbriteTest {

    @Rule
    public final AppRun.StandIn standIn = new AppRun.StandIn();

    /** Alice, logged in, taps Check In on the Ticketed Gala's card and gets the ticket screen. */
    private static MainActivity ticketScreen() {
        MainActivity app = EventsTest.loggedIn("alice@example.com", "alice-pass");
        EventsTest.openCard(app, "Ticketed Gala").findViewById(R.id.check_in_button).performClick();
        // Waiting for getView() as well makes sure the fragment's view exists before the caller
        // types into its fields; instanceof alone passes as soon as the fragment is added.
        assertTrue(AppRun.waitFor(() -> content(app) instanceof EventbriteLoginFragment && content(app).getView() != null));
        return app;
    }

    private static void awaitBadges(MainActivity app) {
        assertTrue(AppRun.waitFor(() -> content(app) instanceof BadgesListFragment && content(app).getView() != null));
    }

    @Test
    public void verifyByEmailAndOrderThenCheckInSendsTheOrder() {
        MainActivity app = ticketScreen();
        type(app, R.id.email_edit_text, "alice@example.com");
        type(app, R.id.order_id_edit_text, "1002");
        click(app, R.id.login_btn);
        // An unknown order shows the server's error as an alert, and the screen stays in place so
        // the same fields can be typed again.
        assertTrue(AppRun.waitFor(() -> "404: no such Eventbrite order".equals(alert())));

        type(app, R.id.order_id_edit_text, "1001");
        click(app, R.id.login_btn);
        // A matching order leads to the badges list. Picking the badge checks in and starts the
        // event screen, after which the server records the attendee as checked in with that badge.
        EventsTest.pickBadge(app, "Alice Example");
        assertEquals("ev-gala", EventsTest.nextActivity(app).getStringExtra("eventId"));
        State.Attendee attendee = Server.getState().attendeeOf("acc-alice", "ev-gala");
        assertTrue(attendee.checkedIn);
        assertEquals("b-alice", attendee.badgeId);
    }

    @Test
    public void aCardWithoutVisibilityOpensTheTicketScreen() {
        ((ObjectNode) Server.getState().events.get("ev-gala").card).remove("visibility");
        ticketScreen();
    }

    @Test
    public void verifyByScannedBarcode() {
        MainActivity app = ticketScreen();
        click(app, R.id.scan_btn);
        assertTrue(AppRun.waitFor(() -> content(app) instanceof BarcodeScannerFragment && content(app).getView() != null));
        assertFalse(app.getSupportActionBar().isShowing());
        ZXingScannerView scanner = (ZXingScannerView) app.findViewById(R.id.scanner_view);
        // The handler the fragment registered is read from the scanner view by reflection, so
        // results can be fed in without a camera.
        ZXingScannerView.ResultHandler handler = ReflectionHelpers.getField(scanner, "mResultHandler");

        handler.handleResult(new Result("778899100299", null, null, BarcodeFormat.EAN_13));
        // A barcode the server has no ticket for gives "Ticket not found" and the scanner stays.
        // The next barcode verifies, and the action bar, hidden while scanning, shows again.
        assertTrue(AppRun.waitFor(() -> "Ticket not found".equals(alert())));
        handler.handleResult(new Result("778899100101", null, null, BarcodeFormat.EAN_13));
        awaitBadges(app);
        assertTrue(app.getSupportActionBar().isShowing());
        // the verified ticket holder fills a new badge
        click(app, R.id.add_button);
        // The new-badge form is prefilled with the holder's name from the verified order.
        assertTrue(AppRun.waitFor(() -> app.findViewById(R.id.name_edit_text) != null
                && "Alice Example".equals(EventsTest.text(app, R.id.name_edit_text))));
    }

    @Test
    public void orderFormFromTheScannerHandsTheAttendeeOn() {
        MainActivity app = ticketScreen();
        click(app, R.id.scan_btn);
        assertTrue(AppRun.waitFor(() -> app.findViewById(R.id.order_btn) != null));
        click(app, R.id.order_btn);
        assertTrue(AppRun.waitFor(() -> content(app) instanceof EventbriteOrderFragment && content(app).getView() != null));
        // The email is typed in a different case, so the order form has to match it ignoring case.
        type(app, R.id.email_edit_text, "ALICE@example.com");
        type(app, R.id.order_id_edit_text, "1001");
        click(app, R.id.done_btn);
        awaitBadges(app);
        click(app, R.id.add_button);
        assertTrue(AppRun.waitFor(() -> app.findViewById(R.id.name_edit_text) != null
                && "Alice Example".equals(EventsTest.text(app, R.id.name_edit_text))));
    }

    @Test
    public void buyTicketsOpensTheEventsTicketPage() throws Exception {
        MainActivity app = EventsTest.loggedIn("alice@example.com", "alice-pass");
        EventsTest.openCard(app, "Ticketed Gala").findViewById(R.id.buy_tickets).performClick();
        Intent page = EventsTest.nextActivity(app);
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // The link points at the configured server, so the page can really be fetched and checked
        // for the event's ticket text.
        assertEquals(System.getProperty("brivivel.server") + "/eventbrite/eb-778899", page.getDataString());
        try (InputStream in = new URL(page.getDataString()).openStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("Tickets: Ticketed Gala"));
        }
        click(app, R.id.check_in_button);
        assertTrue(AppRun.waitFor(() -> content(app) instanceof EventbriteLoginFragment && content(app).getView() != null));
        click(app, R.id.buy_tickets_btn);
        // The ticket screen's own buy button opens the same page as the card's button.
        assertEquals(page.getDataString(), EventsTest.nextActivity(app).getDataString());
    }
}
