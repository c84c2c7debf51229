package br.com.solrevan.solrevan.Utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;

import br.com.solrevan.solrevan.Config.Globals;
import br.com.solrevan.solrevan.model.ErrorLog;
import br.com.solrevan.solrevan.model.TripLocation;
import br.com.solrevan.solrevan.model.UserIP;
import br.com.solrevan.solrevan.model.write.TrackWrite;

import com.crashlytics.android.Crashlytics;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.iid.FirebaseInstanceId;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Shared helpers: the database, time stamps, IPs, analytics/crash logging, São Paulo's plate
 * rotation (rodízio), trip tracking and card checks.
 */
public class Utils {

    /**
     * Indexed by Calendar.DAY_OF_WEEK (SUNDAY=1 … SATURDAY=7). Slot 0 is padding and is never
     * read, because returnRodizioDay checks for 0 first.
     */
    private static final String[] RODIZIO_DAYS = {"", "domingo", "segunda-feira", "terça-feira",
            "quarta-feira", "quinta-feira", "sexta-feira", "sábado"};

    private static FirebaseDatabase mDatabase;

    /**
     * Synchronized so two threads can't both see null and build two instances; everyone shares the
     * one FirebaseDatabase.
     */
    public static synchronized FirebaseDatabase getDatabase() {
        if (mDatabase == null) {
            mDatabase = FirebaseDatabase.getInstance();
        }
        return mDatabase;
    }

    /**
     * Local date and time, also used in storage paths and keys, so it holds no '/', ':' or '.':
     * e.g. "2018-05-21_14-03-59".
     */
    public static String getDateHour(long timestamp) {
        // A new SimpleDateFormat per call, since one instance is not thread-safe. Uses the
        // device's default time zone; Locale.US keeps the digits ASCII.
        return new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US).format(new Date(timestamp));
    }

    public static String getUTCDateTime() {
        // 'Z' is literal text, so the zone must be set to UTC or the stamp would claim UTC for
        // local time.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    /** IPv4 address of the Wi-Fi/LAN interface, "" without one. */
    public static String getNetworkIP() {
        return getIP(true);
    }

    /** IPv4 address of the mobile data interface, "" without one. */
    public static String getMobileIP() {
        return getIP(false);
    }

    private static String getIP(boolean wifi) {
        try {
            // getNetworkInterfaces returns null when there are none. Collections.list then throws,
            // the catch below takes it, and the result is "".
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // Names starting wlan or eth count as Wi-Fi/LAN; every other interface that is up
                // counts as mobile.
                boolean isWifi = nif.getName().startsWith("wlan") || nif.getName().startsWith("eth");
                if (!nif.isUp() || nif.isLoopback() || isWifi != wifi) {
                    continue;
                }
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    // A 4-byte address is IPv4; 16-byte IPv6 addresses are skipped. The first
                    // match wins.
                    if (!address.isLoopbackAddress() && address.getAddress().length == 4) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            // no interfaces to read
        }
        return "";
    }

    public static void facebookLog(Context context, String event, Bundle params) {
        AppEventsLogger.newLogger(context).logEvent(event, params);
    }

    public static void facebookLogNoPar(Context context, String event) {
        AppEventsLogger.newLogger(context).logEvent(event);
    }

    public static void facebookLogSum(Context context, String event, Bundle params, double valueToSum) {
        AppEventsLogger.newLogger(context).logEvent(event, valueToSum, params);
    }

    public static void firebaseEvent(Context context, String event, Bundle params) {
        FirebaseAnalytics.getInstance(context).logEvent(event, params);
    }

    /** Sends the message with where it happened to Crashlytics' log. */
    public static void logFirebaseCrashlytics(Context context, String message, String where) {
        // Sets the user first so the log line is tied to the stored uid, or to "" when none is
        // stored.
        setCrashUser(context);
        // String.valueOf writes a null message as "null" instead of failing.
        Crashlytics.setString("description", String.valueOf(message));
        Crashlytics.log(where);
    }

    public static void firebaseCrashlyticsNonFatal(Context context, String message, String where, Exception exception) {
        // Logged first so the message and place travel with the exception report.
        logFirebaseCrashlytics(context, message, where);
        Crashlytics.logException(exception);
    }

    private static void setCrashUser(Context context) {
        // With a null context the user identifier is left as it was.
        if (context != null) {
            Crashlytics.setUserIdentifier(context.getSharedPreferences("myPrefs", Context.MODE_PRIVATE).getString("uid", ""));
        }
    }

    /** Keeps a failed exchange under root/errorLog/<type>. */
    public static void saveErrorFirebase(Context context, String type, String dataSent, String response) {
        SharedPreferences prefs = context.getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
        ErrorLog log = new ErrorLog();
        log.setTimeStamp(getDateHour(System.currentTimeMillis()));
        log.setDataSent(dataSent);
        log.setResponse(response);
        log.setIdClient(prefs.getString("uid", ""));
        log.setPlatform("Android");
        // push() gives each entry a new generated key, so entries never overwrite each other. type
        // is a path segment: '/' nests deeper, and '.', '#', '$', '[' or ']' are not allowed in
        // keys.
        getDatabase().getReference("root/errorLog/" + type).push().setValue(log);
    }

    /** True when today is the rotation day of the plate. */
    public static boolean checkRodizio(String plate) {
        // Uses today's weekday in the device's default time zone.
        return checkRodizio(plate, Calendar.getInstance().get(Calendar.DAY_OF_WEEK));
    }

    /**
     * dayOfWeek is in Calendar numbering. A plate without a final digit never matches, since 0 is
     * no weekday.
     */
    static boolean checkRodizio(String plate, int dayOfWeek) {
        int day = rodizioDay(plate);
        return day != 0 && day == dayOfWeek;
    }

    /** The plate's rotation weekday as text, "" when the plate does not end in a digit. */
    public static String returnRodizioDay(String plate) {
        int day = rodizioDay(plate);
        // E.g. "ABC1234" → day 3 → "Rodízio: terça-feira".
        return day == 0 ? "" : "Rodízio: " + RODIZIO_DAYS[day];
    }

    /**
     * São Paulo's rotation: final 1-2 on Monday, 3-4 Tuesday, 5-6 Wednesday, 7-8 Thursday, 9-0
     * Friday. Returns the Calendar weekday, 0 when there is no final digit.
     */
    private static int rodizioDay(String plate) {
        // Trimmed so trailing spaces don't hide the final digit. Null, blank or a non-digit ending
        // gives 0.
        if (plate == null || plate.trim().isEmpty() || !Character.isDigit(plate.trim().charAt(plate.trim().length() - 1))) {
            return 0;
        }
        int digit = plate.trim().charAt(plate.trim().length() - 1) - '0';
        // 0 needs its own case: (0 - 1) / 2 truncates to 0 in Java and would give Monday.
        // Otherwise 1,2 → MONDAY; 3,4 → +1 (Tuesday); 9 → +4 (Friday).
        return digit == 0 ? Calendar.FRIDAY : Calendar.MONDAY + (digit - 1) / 2;
    }

    /** Where the device is, its IPs and its push token, right now. */
    public static TrackWrite generateTrack() {
        TrackWrite track = new TrackWrite();
        track.setTime(getDateHour(System.currentTimeMillis()));
        // Read once into a local so the null check and the reads see the same object. With no
        // location the track has no position.
        Location location = Globals.CURRENT_LOCATION;
        if (location != null) {
            TripLocation position = new TripLocation();
            position.setLat(location.getLatitude());
            position.setLng(location.getLongitude());
            track.setPosition(position);
        }
        // Both IP entries are always sent; the address is "" when there is no such interface. IP
        // stamps are UTC, while the track time is local.
        UserIP wifi = new UserIP();
        wifi.setAddress(getNetworkIP());
        wifi.setOrigin("Wifi");
        wifi.setTimestamp(getUTCDateTime());
        UserIP mobile = new UserIP();
        mobile.setAddress(getMobileIP());
        mobile.setOrigin("MobileNetwork");
        mobile.setTimestamp(getUTCDateTime());
        // Copied into an ArrayList because Arrays.asList is fixed-size.
        track.setIP(new ArrayList<>(Arrays.asList(wifi, mobile)));
        track.setFcmToken(FirebaseInstanceId.getInstance().getToken());
        return track;
    }

    /**
     * How well the name on a card matches the account's name, 0-100: the share of the card's
     * words found in the account name (accents and case ignored, each account word used once,
     * a single letter matching a word it starts).
     */
    public static double cardOwner(String accountName, String cardName) {
        // Fresh lists, so removing from account below leaves the caller's strings alone.
        List<String> account = nameWords(accountName);
        List<String> card = nameWords(cardName);
        if (account.isEmpty() || card.isEmpty()) {
            return 0;
        }
        int matched = 0;
        for (String word : card) {
            for (int i = 0; i < account.size(); i++) {
                String candidate = account.get(i);
                // A one-letter card word (an initial) matches the first account word starting with
                // it, e.g. "j" matches "joao".
                if (candidate.equals(word) || (word.length() == 1 && candidate.startsWith(word))) {
                    // Removed so one account word can't count for two card words. E.g. account
                    // "ana silva", card "ana ana" → 50.
                    account.remove(i);
                    matched++;
                    break;
                }
            }
        }
        // Only card words are in the denominator, so extra account words don't lower the score.
        // E.g. account "João da Silva", card "JOAO D SILVA" → 3/3 = 100; card "JOAO P SANTOS" →
        // 1/3 ≈ 33.3.
        return 100.0 * matched / card.size();
    }

    private static List<String> nameWords(String name) {
        List<String> words = new ArrayList<>();
        if (name != null) {
            // NFD splits an accented letter into base plus mark, and dropping \p{M} keeps the base
            // ("João" → "joao"). Locale.ROOT keeps casing the same on every device. Any run of non
            // a-z characters becomes one space.
            String plain = Normalizer.normalize(name, Normalizer.Form.NFD).replaceAll("\\p{M}", "")
                    .toLowerCase(Locale.ROOT).replaceAll("[^a-z]+", " ").trim();
            // Needed because "".split(" ") gives one empty word, which would count as a card word.
            if (!plain.isEmpty()) {
                words.addAll(Arrays.asList(plain.split(" ")));
            }
        }
        return words;
    }

    public static String md5(String text) {
        try {
            // signum 1 keeps the value non-negative. %032x restores leading zeros that BigInteger
            // drops. Any failure, a null text included, returns "".
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            return "";
        }
    }

    /** Message for a card check that was not authorised, from its result code name. */
    public static String adyenAuthResult(String authResponse) {
        // Exact, case-sensitive match. Null and unknown codes get the generic message.
        if ("REFUSED".equals(authResponse)) {
            return "Cartão recusado";
        } else if ("CANCELLED".equals(authResponse)) {
            return "Operação cancelada";
        } else if ("PENDING".equals(authResponse)) {
            return "Validação do cartão pendente";
        } else if ("ERROR".equals(authResponse)) {
            return "Erro ao validar o cartão";
        }
        return "Falha na autorização";
    }
}
