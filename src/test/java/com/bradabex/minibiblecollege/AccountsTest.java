/*
 * Robolectric tests for logging in, creating and editing an account, and bookmarking a lesson, run
 * against the backend that AppTestCase provides. Each test drives real views by tapping buttons
 * and typing into fields. It then checks the screen, the "login" shared preferences and the
 * backend's state as read back through fetch. WebView pages are not rendered, so submit posts
 * their forms directly and the resulting redirect is handed to the activity's WebViewClient.
 * Bookmark state is read from the drawable resource behind the lesson's right button.
 */
package com.bradabex.minibiblecollege;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bradabex.codebase.AddFavoriteView;
import com.bradabex.codebase.BookmarkManager;
import com.bradabex.codebase.CreateAccountActivity;
import com.bradabex.codebase.EditAccountActivity;
import com.bradabex.codebase.LoginActivity;
import com.bradabex.codebase.LoginView;
import com.bradabex.codebase.R;
import com.bradabex.codebase.SideMenuActivity;
import com.bradabex.codebase.model.Lesson;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class AccountsTest extends AppTestCase {

    /**
     * The preferences file the app writes the user token and the account prompt count to.
     */
    SharedPreferences login() {
        return app.getSharedPreferences("login", 0);
    }

    /**
     * Works for any view that holds these ids, so LoginActivity's content and the LoginView
     * overlay are filled in the same way.
     */
    static void fillIn(View form, String email, String password) {
        ((EditText) form.findViewById(R.id.emailField)).setText(email);
        ((EditText) form.findViewById(R.id.passwordField)).setText(password);
        form.findViewById(R.id.loginBtn).performClick();
    }

    LoginActivity openLogin() {
        // Goes through language choice 0 and, once the first screen shows a row, taps its right
        // button, which starts LoginActivity; the recorded intent then builds that activity.
        SideMenuActivity main = chooseLanguage(0);
        rows(main, R.id.content_frame, 1);
        screenView(main, R.id.content_frame).findViewById(R.id.rightButton).performClick();
        return Robolectric.buildActivity(LoginActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    @Test
    public void loggingInStoresTheTokenAndClosesTheScreen() {
        LoginActivity activity = openLogin();
        // Cleared so that only requests from this login are filtered below.
        backend.accessLog.clear();
        fillIn(activity.findViewById(android.R.id.content), "student", "study");
        waitFor(activity::isFinishing);
        // the password goes in the body, not in the logged address
        assertEquals(List.of("POST /app-api/login"), backend.accessLog.stream().filter(line -> line.contains("login")).collect(Collectors.toList()));
        // The stored token must equal what the backend's login returns for the same credentials.
        assertEquals(fetch("app-api/login?username=student&password=study").get("data"), Map.of("user_auth_token", login().getString("user_token", "")));
        // A successful login records the account prompt as answered, with the value 2.
        assertEquals(2, login().getInt("answeredServerAccountPromptCount", 0));
    }

    @Test
    public void aServerErrorIsShownAndAnEmptyFieldSendsNothing() {
        LoginActivity activity = openLogin();
        View form = activity.findViewById(android.R.id.content);
        fillIn(form, "student", "");
        // An empty password sends nothing: the progress bar never appears.
        assertEquals(View.INVISIBLE, form.findViewById(R.id.progressBar).getVisibility());
        fillIn(form, "student", "wrong");
        TextView error = (TextView) form.findViewById(R.id.errorLabel);
        waitFor(() -> error.getVisibility() == View.VISIBLE);
        // The backend's message is shown as it is, and the screen stays open with no token stored.
        assertEquals("Invalid username or password", error.getText().toString());
        assertFalse(activity.isFinishing());
        assertFalse(login().contains("user_token"));
    }

    @Test
    public void skipClosesAndCreateAccountOpensTheRegistration() {
        LoginActivity activity = openLogin();
        activity.findViewById(R.id.createBtn).performClick();
        // createBtn starts CreateAccountActivity, and closeBtn finishes the login screen without
        // logging in.
        assertEquals(CreateAccountActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.closeBtn).performClick();
        assertTrue(activity.isFinishing());
    }

    /** Plays the WebView's part: posts the page's form with those fields and returns where the page ends. */
    static String submit(String pageUrl, String fields) throws Exception {
        // Takes the action of the first post form on the page.
        Matcher form = Pattern.compile("<form method=\"post\" action=\"([^\"]+)\"").matcher(page(pageUrl));
        assertTrue(form.find());
        // A relative action is resolved against the page URL.
        HttpURLConnection connection = (HttpURLConnection) new URL(new URL(pageUrl), form.group(1)).openConnection();
        // Redirects are not followed, so the 302's Location, which is the link the WebView would
        // see, can be returned.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.getOutputStream().write(fields.getBytes(StandardCharsets.UTF_8));
        assertEquals(302, connection.getResponseCode());
        return connection.getHeaderField("Location");
    }

    @Test
    public void creatingAnAccountStoresTheTokenFromTheCompletionLink() throws Exception {
        CreateAccountActivity activity = Robolectric.buildActivity(CreateAccountActivity.class).setup().get();
        WebView web = (WebView) activity.findViewById(R.id.webView);
        assertEquals("http://127.0.0.1:8089//app-api/register", shadowOf(web).getLastLoadedUrl());
        // Ordinary backend links return false, so the WebView loads them itself.
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, backend.base + "app-api/page"));
        // A completion link whose fragment isn't valid JSON stores no token and leaves the screen
        // open.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "twr://registration_complete#not-json");
        assertFalse(login().contains("user_token"));
        assertFalse(activity.isFinishing());

        // The backend's redirect after registering is the completion link; passing it through
        // stores the new user's token and closes the screen.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, submit(shadowOf(web).getLastLoadedUrl(), "username=newcomer&password=pw"));
        assertTrue(activity.isFinishing());
        assertEquals(fetch("app-api/login?username=newcomer&password=pw").get("data"), Map.of("user_auth_token", login().getString("user_token", "")));

        CreateAccountActivity again = Robolectric.buildActivity(CreateAccountActivity.class).setup().get();
        // leftButton closes the screen without registering.
        again.findViewById(R.id.leftButton).performClick();
        assertTrue(again.isFinishing());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void myAccountShowsTheUsersPageAndLogsOut() throws Exception {
        String token = logInAsStudent();
        EditAccountActivity activity = Robolectric.buildActivity(EditAccountActivity.class).setup().get();
        WebView web = (WebView) activity.findViewById(R.id.webView);
        // The account page loads with the stored token in its query.
        assertEquals("http://127.0.0.1:8089//app-api/edit?user_token=" + token, shadowOf(web).getLastLoadedUrl());
        assertTrue(page(shadowOf(web).getLastLoadedUrl()).contains("<h1>student</h1>"));
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, backend.base + "app-api/page"));
        // The edit_complete link closes the screen.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "twr://edit_complete");
        assertTrue(activity.isFinishing());

        EditAccountActivity again = Robolectric.buildActivity(EditAccountActivity.class).setup().get();
        TextView logout = (TextView) again.findViewById(R.id.rightButton);
        assertEquals(again.getResources().getDimension(R.dimen.fontAwesomeButtonSize), logout.getTextSize(), 0.01);
        // The logout button removes the token and closes the screen.
        logout.performClick();
        assertFalse(login().contains("user_token"));
        assertTrue(again.isFinishing());
    }

    static int bookmarkIcon(View screen) {
        // Index 1 of getCompoundDrawables is the top drawable; the resource it was created from
        // tells a bookmarked lesson from one that isn't.
        return shadowOf(((Button) screen.findViewById(R.id.rightButton)).getCompoundDrawables()[1]).getCreatedFromResId();
    }

    static <T extends View> T find(View view, Class<T> type) {
        return FeedsTest.findView(view, type);
    }

    @Test
    public void theBookmarkFirstOffersTheLoginOverlayWhichSkipLeaves() {
        // Not logged in and with the account prompt unanswered, tapping the bookmark shows the
        // LoginView overlay instead of saving anything.
        View lesson = openLesson();
        assertEquals(R.drawable.bookmark_icon, bookmarkIcon(lesson));
        lesson.findViewById(R.id.rightButton).performClick();
        LoginView overlay = find(lesson, LoginView.class);
        assertNotNull(overlay);
        overlay.findViewById(R.id.closeBtn).performClick();
        // closeBtn removes the overlay without closing the main activity.
        assertNull(find(lesson, LoginView.class));
        assertFalse(main.isFinishing());
    }

    @Test
    public void afterLoggingInFromTheOverlayAProgramGoesToFavoritesAndComesOut() {
        View lesson = openLesson();
        lesson.findViewById(R.id.rightButton).performClick();
        // Logging in from the overlay replaces it with the AddFavoriteView list picker.
        fillIn(find(lesson, LoginView.class), "student", "study");
        waitFor(() -> find(lesson, AddFavoriteView.class) != null);
        assertNull(find(lesson, LoginView.class));
        assertFalse(main.isFinishing());
        String token = login().getString("user_token", "");

        AddFavoriteView dialog = find(lesson, AddFavoriteView.class);
        ListView lists = (ListView) dialog.findViewById(R.id.favoritesList);
        waitFor(() -> lists.getAdapter().getCount() >= 1);
        // populateItems creates the list's row views so that getChildAt(0) has a view to read and
        // tap.
        shadowOf(lists).populateItems();
        assertEquals("Favorites", ((TextView) lists.getChildAt(0).findViewById(R.id.label)).getText().toString());
        lists.performItemClick(lists.getChildAt(0), 0, 0);
        waitFor(() -> find(lesson, AddFavoriteView.class) == null);
        assertEquals(R.drawable.bookmarked_icon, bookmarkIcon(lesson));
        // Choosing the default Favorites list saves the program id, as a string, under programs.
        assertEquals(List.of(Map.of("program_id", "1001")), ((Map<?, ?>) fetch("app-api/getFavorites?token=" + token).get("data")).get("programs"));

        // Tapping the button of a bookmarked lesson removes the bookmark again, both from the icon
        // and from the backend list.
        lesson.findViewById(R.id.rightButton).performClick();
        waitFor(() -> bookmarkIcon(lesson) == R.drawable.bookmark_icon);
        assertEquals(List.of(), ((Map<?, ?>) fetch("app-api/getFavorites?token=" + token).get("data")).get("programs"));
    }

    @Test
    public void aNewListIsMadeAndTheProgramAddedToIt() {
        String token = logInAsStudent();
        View lesson = openLesson();
        lesson.findViewById(R.id.rightButton).performClick();
        AddFavoriteView dialog = find(lesson, AddFavoriteView.class);
        ListView lists = (ListView) dialog.findViewById(R.id.favoritesList);
        waitFor(() -> lists.getAdapter().getCount() >= 1);
        dialog.findViewById(R.id.addBtn).performClick();
        // With no list name, add starts no request: the progress bar stays invisible.
        assertEquals(View.INVISIBLE, dialog.findViewById(R.id.progressBar).getVisibility());

        ((EditText) dialog.findViewById(R.id.listNameField)).setText("Evening");
        dialog.findViewById(R.id.addBtn).performClick();
        // A named list is created on the backend with the program in it, and the dialog closes.
        waitFor(() -> find(lesson, AddFavoriteView.class) == null);
        assertEquals(R.drawable.bookmarked_icon, bookmarkIcon(lesson));
        List<Map<String, Object>> playlists = (List<Map<String, Object>>) ((Map<?, ?>) fetch("app-api/getFavorites?token=" + token).get("data")).get("playlists");
        assertEquals("Evening", playlists.get(0).get("name"));
        assertEquals(List.of(Map.of("program_id", "1001")), playlists.get(0).get("programs"));

        // After going back and reopening lesson row 1, the new screen again reaches the bookmarked
        // icon.
        lesson.findViewById(R.id.leftButton).performClick();
        ListView lessons = rows(main, R.id.content_frame, 4);
        lessons.performItemClick(lessons.getChildAt(1), 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        View reopened = screenView(main, R.id.content_frame);
        waitFor(() -> bookmarkIcon(reopened) == R.drawable.bookmarked_icon);
        reopened.findViewById(R.id.rightButton).performClick();
        waitFor(() -> bookmarkIcon(reopened) == R.drawable.bookmark_icon);
        // Unbookmarking removes the program from the named list but keeps the list itself.
        assertEquals(List.of(), ((List<Map<String, Object>>) ((Map<?, ?>) fetch("app-api/getFavorites?token=" + token).get("data")).get("playlists")).get(0).get("programs"));
    }

    @Test
    public void aServerErrorShowsInTheDialog() {
        // After logIn("unknown"), the favorites request fails and the backend's message appears in
        // the dialog's error label.
        logIn("unknown");
        View lesson = openLesson();
        lesson.findViewById(R.id.rightButton).performClick();
        TextView error = (TextView) find(lesson, AddFavoriteView.class).findViewById(R.id.errorLabel);
        waitFor(() -> error.getVisibility() == View.VISIBLE);
        assertEquals("Please log in again", error.getText().toString());
    }

    @Test
    public void loggedOutAFavouriteIsToggledInTheLocalStore() {
        // With the prompt count set to 2 but no token, bookmarking goes to the local
        // BookmarkManager store under "programs" instead of the backend.
        login().edit().putInt("answeredServerAccountPromptCount", 2).commit();
        View lesson = openLesson();
        lesson.findViewById(R.id.rightButton).performClick();
        assertEquals(R.drawable.bookmarked_icon, bookmarkIcon(lesson));
        assertEquals("The Beginning", ((Lesson) BookmarkManager.getInstance(app).getEntry("1001", "programs").getData()).getName());

        // Reopening the lesson reads the stored entry, and a second tap deletes it.
        View reopened = openLesson();
        assertEquals(R.drawable.bookmarked_icon, bookmarkIcon(reopened));
        reopened.findViewById(R.id.rightButton).performClick();
        assertEquals(R.drawable.bookmark_icon, bookmarkIcon(reopened));
        assertNull(BookmarkManager.getInstance(app).getEntry("1001", "programs"));
    }
}
