/*
 * End-to-end account tests that drive the real MainActivity under Robolectric and check results
 * both on screen and in the server state that Server.getState exposes. They cover sign-up, login
 * and logout, password reset, social sign-in, account settings, linked networks, badge settings
 * and avatar upload. setUp launches a fresh activity for each test. The static helpers click views
 * by id and type text, then wait with until, which moves the main looper's clock on in 100 ms
 * steps until a condition holds.
 */
package com.brivivel.android.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brivivel.android.app.activities.MainActivity;
import com.brivivel.android.app.fragments.BadgesListFragment;
import com.brivivel.android.app.fragments.EventCardFragment;
import com.brivivel.android.app.fragments.EventsListFragment;
import com.brivivel.android.app.fragments.LoginFragment;
import com.brivivel.android.app.fragments.WebViewFragment;
import com.brivivel.android.app.fragments.profile.ResetPasswordStep1Fragment;
import com.brivivel.android.app.fragments.profile.ResetPasswordStep2Fragment;
import com.brivivel.android.app.fragments.profile.SignupStep1Fragment;
import com.brivivel.android.app.fragments.profile.SignupStep2Fragment;
import com.brivivel.android.app.fragments.settings.AppSettingsFragment;
import com.brivivel.android.app.fragments.settings.EventBadgeSettings;
import com.brivivel.android.app.model.attendee.Attendee;
import com.brivivel.android.app.model.features.base.Feature;
import com.brivivel.android.app.model.profile.Badge;
import com.brivivel.android.app.providers.ReactiveDataFacade;
import com.brivivel.android.app.providers.ReactiveDataFacade.EventCardTuple;
import com.soundcloud.android.crop.CropImageActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import stubserver.Server;
import stubserver.State;

import static com.brivivel.android.app.AppRun.alert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics make Bitmap real, so the avatar test can compress a JPEG and later decode the
 * uploaded bytes and read their width and height.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountsTest {

    /**
     * Static so the static helpers can reach it; setUp reassigns it for each test, and the logout
     * test reassigns it when the app restarts.
     */
    static MainActivity activity;

    @Rule
    public final AppRun.StandIn standIn = new AppRun.StandIn();

    @Before
    public void setUp() throws Exception {
        activity = AppRun.launch();
    }

    /** The person the stand-in social networks sign in, set by the social sign-in tests. */
    @After
    public void tearDown() {
        System.clearProperty("asne.person.id");
    }

    // ---- helpers (PeopleTest uses them too) ----

    /** Waits for the condition while the app's clock runs on (the menu switches screens after a delay). */
    static boolean until(BooleanSupplier condition) {
        return AppRun.waitFor(() -> {
            // Each poll first moves the main looper's clock on by 100 ms, running anything posted
            // with a delay up to then, and only then tests the condition; AppRun.waitFor's result
            // is returned for callers to assert.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    static Fragment content() {
        return AppRun.content(activity);
    }

    static void show(Class<?> screen) {
        // The failure message names the fragment that was showing instead.
        assertTrue("waiting for " + screen.getSimpleName() + ", showing " + content(), until(() -> screen.isInstance(content())));
    }

    static void click(int id) {
        activity.findViewById(id).performClick();
        AppRun.settle(100);
    }

    /**
     * Sets the text directly, with no key events and no waiting; the value is in place when the
     * following click submits the form.
     */
    static void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static boolean visible(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static State server() {
        return Server.getState();
    }

    /** Taps the row of the list whose menu feature, event, badge or attendee has that name. */
    static void clickRow(int listId, String name) {
        ListView list = (ListView) activity.findViewById(listId);
        // The list may fill in later, so the test waits for the row, then looks its index up again
        // for the click.
        assertTrue(name, until(() -> row(list, name) >= 0));
        // Clicked with no row view and id 0, so the item listener gets only the position.
        list.performItemClick(null, row(list, name), 0);
        AppRun.settle(100);
    }

    private static int row(ListView list, String name) {
        // Only the first matching row counts; items of other types give a null name and never
        // match, and -1 means no row has the name.
        for (int i = 0; i < list.getCount(); i++) {
            Object o = list.getAdapter().getItem(i);
            String n = o instanceof Feature ? ((Feature) o).name : o instanceof EventCardTuple ? ((EventCardTuple) o).second.name
                    : o instanceof Badge ? ((Badge) o).attrs.name : o instanceof Attendee ? ((Attendee) o).badge.attrs.name : null;
            if (name.equals(n)) {
                return i;
            }
        }
        return -1;
    }

    static void openSignup() {
        // Starts from the logged-out menu, where the create-account panel shows.
        assertTrue(until(() -> visible(R.id.create_account_panel)));
        click(R.id.login_create_image_view);
        show(SignupStep1Fragment.class);
    }

    static void openLogin() {
        openSignup();
        // The login screen is reached only through the sign-up screen's button.
        click(R.id.already_have_a_profile_button);
        show(LoginFragment.class);
    }

    static void submitLogin(String email, String password) {
        type(R.id.email_edit_text, email);
        type(R.id.password_edit_text, password);
        click(R.id.login_button);
    }

    /** Logs in through the menu's login screen and waits for the logged-in menu. */
    static void logIn(String email, String password) {
        openLogin();
        submitLogin(email, password);
        assertTrue(until(() -> visible(R.id.account_settings_container)));
    }

    static void signUp(String email, String password, String repeat) {
        type(R.id.email_edit_text, email);
        type(R.id.password_edit_text, password);
        type(R.id.password_repeat_edit_text, repeat);
        click(R.id.sign_up_button);
    }

    static void openAccountSettings() {
        click(R.id.account_settings_container);
        show(AppSettingsFragment.class);
    }

    /** The server and the app's profile both hold this disable_messaging value. */
    static boolean messagingDisabled(ReactiveDataFacade facade, String value) {
        // Both sides compare strings; toBlocking().first() waits until the facade emits a profile
        // and reads that one, and the server account id is fixed.
        return value.equals(server().accounts.get("acc-alice").settings.get("disable_messaging"))
                && value.equals(facade.getProfileUpdates().toBlocking().first().settings.get("disable_messaging"));
    }

    static WebView webView() {
        return (WebView) activity.findViewById(R.id.web_view);
    }

    static void submitBadge() {
        assertTrue(shadowOf(activity).clickMenuItem(R.id.submit));
    }

    // ---- tests ----

    @Test
    public void signUpByEmailOpensTheNewBadge() {
        // Email sign-up goes on to the badge screen. The stored password proves the server made
        // the account, and the account row then appears in the menu.
        openSignup();
        click(R.id.use_email_button);
        show(SignupStep2Fragment.class);
        signUp("erin@example.com", "erin-pass", "erin-pass");
        show(EventBadgeSettings.class);
        assertEquals("erin-pass", server().accountByEmail("erin@example.com").password);
        assertTrue(until(() -> visible(R.id.account_settings_container)));
    }

    @Test
    public void signUpFieldChecksShowTheirErrorsInOrderAndATakenEmailIsRefused() {
        openSignup();
        click(R.id.use_email_button);
        show(SignupStep2Fragment.class);
        // Each row is email, password, repeat, the field expected to carry the error, and the
        // error's text. Every row corrects the mistake of the row before, so the order follows the
        // order of the checks. A 5-character password is refused as too short, while the
        // 6-character one passes on to the repeat check.
        Object[][] cases = {
                {"", "", "", R.id.email_edit_text, "Please enter your email here"},
                {"erin.example.com", "", "", R.id.email_edit_text, "Email address is not valid"},
                {"erin@example.com", "", "", R.id.password_edit_text, "Password can not be empty"},
                {"erin@example.com", "abc12", "abc12", R.id.password_edit_text, "Password is too short"},
                {"erin@example.com", "abc123", "abc124", R.id.password_repeat_edit_text, "Passwords don't match"}};
        for (Object[] c : cases) {
            signUp((String) c[0], (String) c[1], (String) c[2]);
            // String.valueOf turns a missing error into "null", which fails the comparison instead
            // of throwing.
            assertEquals(c[4], String.valueOf(((EditText) activity.findViewById((Integer) c[3])).getError()));
        }
        // None of the refused attempts reached the server.
        assertNull(server().accountByEmail("erin@example.com"));
        // This email already has an account, so the sign-up is refused with the generic alert.
        signUp("alice@example.com", "abc123", "abc123");
        assertTrue(until(() -> "Unknown Error".equals(alert())));
    }

    @Test
    public void logInByEmailAfterAWrongPasswordIsRefused() {
        openLogin();
        submitLogin("alice@example.com", "bob-pass");
        assertTrue(until(() -> "Unknown Error".equals(alert())));
        // The refused login leaves no session open on the server.
        assertTrue(server().sessions.isEmpty());
        submitLogin("alice@example.com", "alice-pass");
        show(EventsListFragment.class);
        assertTrue(until(() -> visible(R.id.account_settings_container)));
        // The correct password opens the events list and a server session for that account.
        assertTrue(server().sessions.containsValue("acc-alice"));
    }

    @Test
    public void logOutRestartsLoggedOut() {
        logIn("alice@example.com", "alice-pass");
        openAccountSettings();
        click(R.id.logout_button);
        // Logout finishes the activity and ends every server session.
        assertTrue(until(activity::isFinishing));
        assertTrue(server().sessions.isEmpty());
        // The finished activity's next started intent is launched as a fresh MainActivity, which
        // becomes the activity the helpers use.
        activity = AppRun.start(MainActivity.class, shadowOf(activity).getNextStartedActivity());
        assertTrue(until(() -> visible(R.id.create_account_panel)));
    }

    @Test
    public void resetPasswordWithTheServersCodeThenLogInWithTheNewOne() {
        openLogin();
        click(R.id.forgot_password_button);
        show(ResetPasswordStep1Fragment.class);
        type(R.id.email_edit_text, "bob@example.com");
        click(R.id.request_reset_code_button);
        show(ResetPasswordStep2Fragment.class);
        // The reset code is read straight from the server, as if it had arrived by email.
        type(R.id.reset_code, server().getResetCode("bob@example.com"));
        type(R.id.new_password, "bob-new-pass");
        type(R.id.repeat, "bob-new-pass");
        click(R.id.reset_password_button);
        // A successful reset returns to the first sign-up screen with a toast, and login from
        // there uses the new password.
        show(SignupStep1Fragment.class);
        assertEquals("Success", ShadowToast.getTextOfLatestToast());
        click(R.id.already_have_a_profile_button);
        show(LoginFragment.class);
        submitLogin("bob@example.com", "bob-new-pass");
        assertTrue(until(() -> visible(R.id.account_settings_container)));
    }

    @Test
    public void resetPasswordRefusesUnknownEmailMissingFieldsAndAWrongCode() {
        openLogin();
        click(R.id.forgot_password_button);
        show(ResetPasswordStep1Fragment.class);
        // An unknown email gets an alert and stays on the first reset step.
        type(R.id.email_edit_text, "nobody@example.com");
        click(R.id.request_reset_code_button);
        assertTrue(until(() -> "Error, please check your email.".equals(alert())));
        type(R.id.email_edit_text, "carol@example.com");
        click(R.id.request_reset_code_button);
        show(ResetPasswordStep2Fragment.class);
        // Each row is code, new password, repeat and expected alert. The first three each leave
        // out or mismatch one field; the last fills everything correctly except the code.
        String[][] cases = {
                {"", "x", "x", "Please enter reset code"},
                {"123", "", "x", "Please enter new password"},
                {"123", "abcdef", "abcdeg", "Passwords don't match"},
                {"wrong", "abcdef", "abcdef", "Error, please check your email for event code."}};
        for (String[] c : cases) {
            type(R.id.reset_code, c[0]);
            type(R.id.new_password, c[1]);
            type(R.id.repeat, c[2]);
            click(R.id.reset_password_button);
            assertTrue(c[3], until(() -> c[3].equals(alert())));
        }
        // After all the refusals the old password still stands.
        assertEquals("carol-pass", server().accountByEmail("carol@example.com").password);
    }

    @Test
    public void signInThroughASocialNetworkWhenCheckingIn() {
        // This person id belongs to an existing account, so the social sign-in logs into that
        // account rather than creating one.
        System.setProperty("asne.person.id", "tw-1001");
        clickRow(R.id.list, "Brivivel Summit");
        show(EventCardFragment.class);
        assertTrue(until(() -> AppRun.texts(activity.findViewById(R.id.check_in_button)).contains("Check In")));
        // Checking in while logged out leads to the first sign-up screen.
        click(R.id.check_in_button);
        show(SignupStep1Fragment.class);
        click(R.id.login_twitter);
        show(EventsListFragment.class);
        assertTrue(until(() -> visible(R.id.account_settings_container)));
        assertTrue(server().sessions.containsValue("acc-alice"));
    }

    @Test
    public void signInThroughASocialNetworkFromTheMenuKeepsTheAppOpen() {
        System.setProperty("asne.person.id", "tw-1001");
        openSignup();
        click(R.id.login_twitter);
        show(EventsListFragment.class);
        assertTrue(until(() -> visible(R.id.account_settings_container)));
        // Sign-in from the menu does not finish the activity, unlike logout.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void emailConnectedToASocialAccountKeepsThePerson() {
        // A person id with no account yet, so the social sign-in creates one.
        System.setProperty("asne.person.id", "fb-3003");
        openSignup();
        click(R.id.login_facebook);
        assertTrue(until(() -> visible(R.id.account_settings_container)));
        // Counted after the social sign-in, so any account made by the later email sign-up would
        // raise the count.
        int accounts = server().accounts.size();
        openAccountSettings();
        View email = activity.findViewById(R.id.email_switch);
        assertTrue(until(() -> AppRun.texts(email).contains("Connect")));
        // Connect on the email row opens the email sign-up form, whose submit attaches the email
        // to the current account.
        email.findViewById(R.id.social_switch_connect).performClick();
        show(SignupStep2Fragment.class);
        signUp("dave@example.com", "dave-pass", "dave-pass");
        assertTrue(until(() -> "dave@example.com".equals(server().accounts.get("acc-dave").email)));
        // Equal counts show that no second account was made.
        assertEquals(accounts, server().accounts.size());
        assertTrue(until(() -> visible(R.id.account_settings_container)));
        openAccountSettings();
        assertTrue(until(() -> AppRun.texts(activity.findViewById(R.id.email_switch)).contains("dave@example.com")));
    }

    @Test
    public void privacyPolicyLinkOfSignupOpensItsPage() {
        openSignup();
        TextView info = (TextView) activity.findViewById(R.id.sign_up_info_text_view);
        ClickableSpan[] links = ((Spanned) info.getText()).getSpans(0, info.length(), ClickableSpan.class);
        assertEquals(2, links.length); // TOS, Privacy Policy
        // The span is clicked directly, as a tap on the link would do.
        links[1].onClick(info);
        show(WebViewFragment.class);
        assertEquals("Privacy Policy", activity.getSupportActionBar().getTitle());
        // The policy loads as a bundled asset URL, while the terms below load as HTML data.
        assertEquals("file:///android_asset/privacy_policy.html", shadowOf(webView()).getLastLoadedUrl());
    }

    @Test
    public void settingsSendTheMessagingToggleAndShowTheTerms() {
        logIn("alice@example.com", "alice-pass");
        openAccountSettings();
        ViewGroup messaging = (ViewGroup) activity.findViewById(R.id.private_messages_container);
        // The toggle is the last child of the messaging row.
        CompoundButton toggle = (CompoundButton) messaging.getChildAt(messaging.getChildCount() - 1);
        // the panel shows messaging on and writes that shown state once when it opens; each write's
        // profile reload is let to land before the next tap
        ReactiveDataFacade facade = ReflectionHelpers.getField(content().getChildFragmentManager().findFragmentById(R.id.general_settings_panel), "mReactiveDataFacade");
        // Before any tap, messaging shows as on and both copies hold "false".
        assertTrue(until(() -> toggle.isChecked() && messagingDisabled(facade, "false")));
        // Starting from "false", the first tap must store "true" and the second "false" again.
        for (String disabled : new String[]{"true", "false"}) {
            AppRun.settle(300);
            toggle.performClick();
            assertTrue(until(() -> messagingDisabled(facade, disabled)));
        }
        click(R.id.tos_button);
        show(WebViewFragment.class);
        assertEquals("Terms of Service", activity.getSupportActionBar().getTitle());
        assertTrue(shadowOf(webView()).getLastLoadDataWithBaseURL().data.contains("<h1>Terms of Service</h1>"));
    }

    @Test
    public void linkedNetworksLinkAndUnlink() {
        System.setProperty("asne.person.id", "fb-alice");
        logIn("alice@example.com", "alice-pass");
        openAccountSettings();
        View twitter = activity.findViewById(R.id.twitter_switch);
        View facebook = activity.findViewById(R.id.facebook_switch);
        // One network starts linked and shows Disconnect; connecting the other stores the person
        // id set above in the account's social map.
        assertTrue(until(() -> AppRun.texts(twitter).contains("Disconnect")));
        facebook.findViewById(R.id.social_switch_connect).performClick();
        assertTrue(until(() -> "fb-alice".equals(server().accounts.get("acc-alice").social.get("facebook"))));
        // The row then shows the linked account's name and Disconnect.
        assertTrue(until(() -> AppRun.texts(facebook).containsAll(Arrays.asList("testuser", "Disconnect"))));
        twitter.findViewById(R.id.social_switch_connect).performClick();
        // Disconnecting removes the network from the account's social map.
        assertTrue(until(() -> AppRun.texts(twitter).contains("Connect")));
        assertNull(server().accounts.get("acc-alice").social.get("twitter"));
    }

    @Test
    public void badgeTogglesChooseTheNetworksItShows() {
        logIn("alice@example.com", "alice-pass");
        clickRow(R.id.menu_list_view, "Badges");
        show(BadgesListFragment.class);
        clickRow(R.id.list, "Alice Example");
        show(EventBadgeSettings.class);
        CompoundButton twitter = (CompoundButton) activity.findViewById(R.id.twitter_switch).findViewById(R.id.social_switch_toggle);
        // A checked toggle means the badge shows that network; the email row is hidden on this
        // screen.
        assertTrue(until(() -> twitter.getVisibility() == View.VISIBLE && twitter.isChecked()));
        assertEquals(View.GONE, activity.findViewById(R.id.email_switch).getVisibility());
        twitter.performClick();
        submitBadge();
        show(BadgesListFragment.class);
        // Unchecking stores disable_twitter as true on the server's badge.
        assertTrue(server().badges.get("b-alice").settings.path("disable_twitter").asBoolean());

        // the stored setting shows, and a flip over it outlives the profile's next update
        clickRow(R.id.list, "Alice Example");
        show(EventBadgeSettings.class);
        CompoundButton stored = (CompoundButton) activity.findViewById(R.id.twitter_switch).findViewById(R.id.social_switch_toggle);
        assertTrue(until(() -> stored.getVisibility() == View.VISIBLE && !stored.isChecked()));
        stored.performClick();
        // The account changes on the server and a profile reload is forced through the social
        // settings panel's facade, with 1000 ms for it to land.
        server().accounts.get("acc-alice").settings.put("disable_messaging", "true");
        ReflectionHelpers.<ReactiveDataFacade>getField(content().getChildFragmentManager()
                .findFragmentById(R.id.social_settings_panel), "mReactiveDataFacade").updateProfile();
        AppRun.settle(1000);
        // The unsaved flip must survive the reload.
        assertTrue(stored.isChecked());
        submitBadge();
        show(BadgesListFragment.class);
        // Submitting stores the flipped value, false.
        assertFalse(server().badges.get("b-alice").settings.path("disable_twitter").asBoolean());
    }

    @Test
    public void badgeCreatedThenEditedWithAPickedCroppedUploadedAvatar() throws Exception {
        openSignup();
        click(R.id.use_email_button);
        show(SignupStep2Fragment.class);
        signUp("erin@example.com", "erin-pass", "erin-pass");
        show(EventBadgeSettings.class);
        // The badge form may not exist until the screen has loaded.
        assertTrue(until(() -> activity.findViewById(R.id.name_edit_text) != null));
        type(R.id.name_edit_text, "Erin Example");
        type(R.id.company_edit_text, "Initech");
        submitBadge();
        show(EventsListFragment.class);
        // The new badge is found on the server by the new account's id.
        String account = server().accountByEmail("erin@example.com").id;
        State.Badge badge = server().badges.values().stream().filter(b -> b.accountId.equals(account)).findFirst().get();
        assertEquals("Initech", badge.attrs.path("company").asText());

        clickRow(R.id.menu_list_view, "Badges");
        show(BadgesListFragment.class);
        clickRow(R.id.list, "Erin Example");
        show(EventBadgeSettings.class);
        assertTrue(until(() -> "Erin Example".equals(text(R.id.name_edit_text))));
        // the avatar: Gallery, the device's answer carrying a 300x200 picture, then the crop screen
        click(R.id.avatar_image_view);
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
        ShadowActivity.IntentForResult gallery = shadowOf(activity).getNextStartedActivityForResult();
        // A real 300x200 JPEG written to the cache becomes the gallery's answer, as a file URI.
        File picture = new File(activity.getCacheDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        AppRun.settle(300);
        ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        // The picked picture must start exactly one crop screen; every other started activity is
        // drained and must not be another one.
        for (ShadowActivity.IntentForResult next; (next = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
            assertNotEquals(crop.intent.getComponent(), next.intent.getComponent()); // one crop screen
        }
        // The crop screen runs as its own activity, and its result is handed back to the app as
        // the answer to the crop request.
        CropImageActivity cropper = AppRun.start(CropImageActivity.class, crop.intent);
        cropper.findViewById(com.soundcloud.android.crop.R.id.btn_done).performClick();
        assertTrue(until(cropper::isFinishing));
        shadowOf(activity).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        // The upload has happened once the server holds one photo.
        assertTrue(until(() -> server().photos.size() == 1));
        submitBadge();
        show(BadgesListFragment.class);
        // the badge's new icon is a photo on the server, cropped square
        String icon = badge.attrs.path("icon").asText();
        // The photo key is the icon URL's last segment without its last four characters; for
        // example ".../abc.jpg" gives "abc".
        byte[] jpeg = server().photos.get(icon.substring(icon.lastIndexOf('/') + 1, icon.length() - 4));
        Bitmap uploaded = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // Equal sides prove the 300x200 picture was cropped before upload.
        assertEquals(uploaded.getWidth(), uploaded.getHeight());
        // badge is the server object fetched earlier, read again after the submit; the list's
        // first badge must carry the same icon URL.
        assertTrue(until(() -> icon.equals(((Badge) ((ListView) activity.findViewById(R.id.list)).getAdapter().getItem(0)).attrs.icon)));
    }
}
