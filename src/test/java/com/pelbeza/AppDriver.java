package com.pelbeza;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.google.firebase.provider.FirebaseInitProvider;
import com.pelbeza.model.BedListModel;
import com.pelbeza.model.dto.CheckInDetailsDto;
import com.pelbeza.model.dto.InmateDetailsDto;
import com.pelbeza.model.dto.InmateDto;
import com.pelbeza.model.dto.PGDto;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import app.support.JsonUtils;
import app.support.PrefsHelper;
import backend.BackendServer;
import constants.PushKeys;

/**
 * Runs the app's screens the way the program joins them, against the backend stand-in started
 * in-process: starts an activity, follows the activity it starts next, and idles the main looper
 * until an HTTP answer has arrived.
 */
public class AppDriver {

    public final BackendServer backend;
    public final Application app = RuntimeEnvironment.getApplication();

    public AppDriver() throws Exception {
        this(0);
    }

    /** Starts the stand-in on a port (0 for a free one) and points the app's URL setting at it. */
    public AppDriver(int port) throws Exception {
        backend = BackendServer.start(port);
        // The platform starts the providers that the manifest declares; Robolectric leaves it here.
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.pelbeza.firebaseinitprovider");
        // The permissions the screens ask for, as granted by the user.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA,
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.POST_NOTIFICATIONS);
        PrefsHelper.setConfig(app, PushKeys.BASE_URL.get(), "http://127.0.0.1:" + backend.port());
        // FileProvider keeps its roots in a static cache, which would hold an earlier test's files directory.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        PrintJobs.printed.clear();
    }

    public void stop() {
        backend.stop();
    }

    public <T extends Activity> T launch(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The activity that `from` started last, created and resumed with the intent it was given. */
    @SuppressWarnings("unchecked")
    public Activity next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started from " + from.getClass().getSimpleName(), intent);
        try {
            return launch((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Idles the main looper, letting background HTTP calls answer, until the condition holds. */
    public void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting; backend log: " + backend.log());
            settle(10);
        }
        settle(20);   // an answer that the stand-in has just logged reaches the main looper
    }

    private static void settle(long millis) {
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until `from` starts another activity, then returns that one. */
    public Activity awaitNext(Activity from) {
        await(() -> shadowOf(from).peekNextStartedActivity() != null);
        return next(from);
    }

    /** The last code the stand-in sent to a mobile by SMS (its log stands in for the SMS). */
    public String lastSms(String mobile, String regex) {
        Pattern pattern = Pattern.compile("SMS to " + mobile + ": .*?" + regex);
        String found = null;
        for (String line : backend.log()) {
            Matcher matcher = pattern.matcher(line);
            if (matcher.find())
                found = matcher.group(1);
        }
        assertNotNull("no SMS to " + mobile, found);
        return found;
    }

    /** Registers an owner straight through the stand-in's HTTP API; gives the password it sent. */
    public String registerOwner(String mobile) throws IOException {
        String user = "{\"mobile\":\"" + mobile + "\",\"userDetails\":{\"firstName\":\"Asha\",\"lastName\":\"Rao\",\"email\":\"asha@example.com\"}}";
        call("POST", "/rest/user/validate", user);
        call("GET", "/rest/user/" + mobile + "/sendOtp", null);
        call("POST", "/rest/user/register/" + lastSms(mobile, "(\\d{6}) is your OTP to register"), user);
        return lastSms(mobile, "Your password is (\\S+)");
    }

    /** Signs the owner in straight through the stand-in and stores the session as LoginActivity does. */
    public void signIn(String mobile, String password) throws IOException {
        HttpURLConnection answer = call("POST", "/rest/authenticate", "{\"mobile\":\"" + mobile + "\",\"password\":\"" + password + "\"}");
        PrefsHelper.setLoggedIn(app, true);
        PrefsHelper.setAuthorization(app, answer.getHeaderField("Authorization"));
        PrefsHelper.setRefreshToken(app, answer.getHeaderField("refreshToken"));
    }

    /** Adds a PG straight through the stand-in and selects it, as PgSelectionActivity does. */
    public void addPg(String name) throws IOException {
        addPg(name, "pg");
    }

    /** Adds a PG of a type ("pg" or "apartment") straight through the stand-in and selects it. */
    public void addPg(String name, String pgType) throws IOException {
        HttpURLConnection answer = call("POST", "/rest/ep/pg", "{\"name\":\"" + name + "\",\"pgType\":\"" + pgType + "\",\"pgDetails\":{\"type\":\"Male\",\"address\":\"12 MG Road\",\"city\":\"Bengaluru\",\"state\":\"Karnataka\",\"country\":\"India\",\"pin\":\"560001\"}}");
        PGDto pg = JsonUtils.fromJson(new String(answer.getInputStream().readAllBytes(), StandardCharsets.UTF_8), PGDto.class);
        PrefsHelper.setPgId(app, pg.getUuid());
    }

    /**
     * Lays out the selected PG straight through the stand-in, as the layout wizard does: blocks
     * A, B, ... with floors 1, 2, ..., on each floor `flats` flats (apartment PGs only) and in each
     * floor or flat `rooms` rooms (A101, A102, ...; A101-1, ... in a flat) of `beds` beds.
     */
    public void layOut(int blocks, int floors, int flats, int rooms, int beds) throws IOException {
        call("GET", "/rest/" + PrefsHelper.getPgId(app) + "/pg/configure?blocks=" + blocks + "&floors=" + floors
                + "&flats=" + flats + "&rooms=" + rooms + "&beds=" + beds, null);
    }

    /**
     * Registers a tenant and checks them in straight through the stand-in, as the check-in screens
     * do: on the first available bed of a sharing type, today, rent collected monthly, an advance of
     * one month's rent and nothing paid yet. Gives the tenant's uuid.
     */
    public String checkIn(String name, String mobile, int sharing, double rent) throws IOException {
        String pg = "/rest/" + PrefsHelper.getPgId(app);
        InmateDto inmate = new InmateDto();
        inmate.setMobile(mobile);
        inmate.setInmateDetails(new InmateDetailsDto());
        inmate.getInmateDetails().setName(name);
        inmate = JsonUtils.fromJson(call("POST", pg + "/inmate", JsonUtils.toJson(inmate)).getInputStream().readAllBytes(), InmateDto.class);
        CheckInDetailsDto checkIn = new CheckInDetailsDto();
        checkIn.setInmateUuid(inmate.getUuid());
        checkIn.setCheckInDate(LocalDate.now().format(DateTimeFormatter.ofPattern("dd-MM-yyyy")));
        checkIn.setBedId(JsonUtils.fromJson(get(pg + "/availability/" + sharing + "/AVAILABLE"), BedListModel[].class)[0].getBedId());
        checkIn.setSharingType(sharing);
        checkIn.setRent(rent);
        checkIn.setAdvance(rent);
        checkIn.setRentCollectionFrequency("Monthly");
        call("POST", pg + "/inmate/checkIn", JsonUtils.toJson(checkIn));
        return inmate.getUuid();
    }

    /** Uploads a small JPEG as a tenant's document (PHOTO, ID_PROOF, ADDRESS_PROOF), as UploadActivity does. */
    public void uploadDocument(String uuid, String type) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (String[] field : new String[][] {{"uuid", uuid}, {"documentType", type}})
            body.write(("--part\r\nContent-Disposition: form-data; name=\"" + field[0] + "\"\r\n\r\n" + field[1] + "\r\n").getBytes(StandardCharsets.UTF_8));
        body.write("--part\r\nContent-Disposition: form-data; name=\"file\"; filename=\"image.jpg\"\r\n\r\n".getBytes(StandardCharsets.UTF_8));
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", body);
        body.write("\r\n--part--\r\n".getBytes(StandardCharsets.UTF_8));
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + backend.port() + "/rest/" + PrefsHelper.getPgId(app) + "/inmate/document").openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Authorization", PrefsHelper.getAuthorization(app));
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=part");
        connection.setDoOutput(true);
        connection.getOutputStream().write(body.toByteArray());
        if (connection.getResponseCode() >= 300)
            throw new IOException("the upload answered " + connection.getResponseCode());
    }

    /** The answer of a GET to the stand-in, as text. */
    public String get(String path) throws IOException {
        return new String(call("GET", path, null).getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** One JSON call to the stand-in with the stored token; the answer must be a success. */
    public HttpURLConnection call(String method, String path, String json) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + backend.port() + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("Authorization", PrefsHelper.getAuthorization(app));
        if (json != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
        }
        if (connection.getResponseCode() >= 300)
            throw new IOException(method + " " + path + " answered " + connection.getResponseCode());
        return connection;
    }

    /** Picks an item of a dropdown as a tap on it does; the dropdown must offer it. */
    public static void choose(AutoCompleteTextView field, String item) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < field.getAdapter().getCount(); i++)
            items.add(String.valueOf(field.getAdapter().getItem(i)));
        assertTrue(item + " is not among " + items, items.contains(item));
        field.setText(item, false);
        if (field.getOnItemClickListener() != null)
            field.getOnItemClickListener().onItemClick(null, field, items.indexOf(item), items.indexOf(item));
    }

    /** Waits for a window (a popup or dialog over the screen) that shows the view; gives the top-most one. */
    @SuppressWarnings("unchecked")
    public <T extends View> T onTop(int id) {
        await(() -> top(id) != null);
        return (T) top(id);
    }

    private static View top(int id) {
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        for (int i = windows.size() - 1; i >= 0; i--) {
            View view = windows.get(i).findViewById(id);
            if (view != null && windows.get(i).isShown())
                return view;
        }
        return null;
    }

    /** Waits until the screen (its snackbars too) shows the text. */
    public void awaitText(Activity screen, String text) {
        await(() -> texts(screen.getWindow().getDecorView()).contains(text));
    }

    /** Waits for a dialog that shows the text; gives the dialog's root view. */
    public View awaitDialog(String text) {
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(text));
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** The texts of the visible TextViews under a view, in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE)
            return texts;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return texts;
    }
}
