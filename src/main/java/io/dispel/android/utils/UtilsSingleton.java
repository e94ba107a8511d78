package io.dispel.android.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import io.dispel.android.DispelApplication;
import io.dispel.android.R;
import io.dispel.android.callback.FinishedCallbackIfc;
import io.dispel.android.hostcomm.response.UserData;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.security.auth.x500.X500Principal;

/**
 * Utils Singleton is having position to all the utility methods which need to be shared across all the activities.
 */
public class UtilsSingleton {

    //Tag for logs
    private static final String TAG = "UtilsSingleton";

    //Max days in a month calendar class
    private static final int MAX_DAYS_1 = 28;
    /**
     * Compared against Calendar.getActualMaximum(DAY_OF_MONTH) to pick which of the user's four
     * billing days applies to a month.
     */
    private static final int MAX_DAYS_2 = 29;
    private static final int MAX_DAYS_3 = 30;
    private static final int MAX_DAYS_4 = 31;

    //Certificate expected X500Principal
    private static final X500Principal DEBUG_DN = new X500Principal("CN=Android Debug,O=Android,C=US");

    //Singleton instance
    private static UtilsSingleton theInstance = null;

    //Member variables
    protected String mThisClass = getClass().getSimpleName();
    /**
     * Defaults to the application instance. setApplicationContext can replace it, and
     * loadCustomFonts reads assets through whichever context is current.
     */
    protected Context mContext = DispelApplication.getInstance();

    //helvetica fonts objects
    protected Typeface helvetica, helveticaBold, helveticaLight;

    /*
     * Private access for constructor
     */
    private UtilsSingleton() {

    }

    /**
     * @return singleton instance
     */
    public static UtilsSingleton getInstance() {
        //If none of the instance created, create new one
        if (theInstance == null) {
            theInstance = new UtilsSingleton();
        }

        //Return already created instance
        return theInstance;
    }


    /**
     * Sets Application context
     *
     * @param context activity application context
     */
    public void setApplicationContext(Context context) {
        // Replaces the context used by loadCustomFonts. Passing an activity here keeps that
        // activity referenced by this singleton.
        mContext = context;
    }

    /**
     * @return Application context
     */
    public Context getApplicationContext() {
        return mContext;
    }


    /**
     * Checks Intent is available for performing an action
     *
     * @param context context of activity
     * @param action  action to be perfromed
     * @return true if intent is available
     */
    public boolean isIntentAvailable(Context context, String action) {
        //Get package manager of the application
        final PackageManager packageManager = context.getPackageManager();

        //Save the intent to list
        final Intent intent = new Intent(action);

        //queries the intent across the apps
        List<ResolveInfo> list =
                packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

        //returns true if list size > 0
        return list.size() > 0;
    }

    /**
     * Creates a file used as temp with given prefix and suffix
     *
     * @param part   prefix for creating file
     * @param ext    extension for file
     * @return file object
     * @throws IOException
     */
    public File createTemporaryFile(String part, String ext) throws IOException {
        //Get external storage directory
        File tempDir = Environment.getExternalStorageDirectory();

        //Create temp dir with hidden file .temp
        tempDir = new File(tempDir.getAbsolutePath() + "/.temp/");
        // The result of mkdir is not checked; if the directory cannot be made, createTempFile
        // below throws IOException. createTempFile also needs a part of at least three characters
        // and uses ".tmp" when ext is null.
        if (!tempDir.exists()) {
            tempDir.mkdir();
        }

        //create the temp file with the set prefix, extension and directory
        return File.createTempFile(part, ext, tempDir);
    }

    /**
     * Aids to convert dp dimesions into pixels
     *
     * @param context  context of activity
     * @param dipValue device independent pixels
     * @return pixels from given dp
     */
    public int getPixelsFromDp(Context context, int dipValue) {
        //Display metrics of the resources
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();

        //calculate the pixels from the density, rounded
        int px = (int) (dipValue * displayMetrics.density + 0.5);

        //return calculated pixels
        return px;
    }

    /**
     * Shows simple dialog message with the given data
     *
     * @param context              montext of activity
     * @param title                dialog title
     * @param message              dialog message
     * @param positiveCallback     positive button callback
     * @param positiveBtnText      positive button text
     * @param negativeCallback     negative button callback
     * @param negativeButtonString negative button title
     */
    public void showDialog(Context context, String title, String message,
                           DialogInterface.OnClickListener positiveCallback,
                           String positiveBtnText,
                           DialogInterface.OnClickListener negativeCallback,
                           String negativeButtonString) {

        //Alert dialog intetance
        AlertDialog.Builder build = new AlertDialog.Builder(context);

        //If title is not null
        if (title != null) {
            //Create new textview with the given title text
            TextView titleTxtView = new TextView(context);
            titleTxtView.setText(title);

            //Sets background, padding and text color of title
            titleTxtView.setBackgroundColor(ContextCompat.getColor(context, R.color.brand_logo_primary));
            // Padding is given in pixels, not dp.
            titleTxtView.setPadding(10, 10, 10, 10);
            titleTxtView.setGravity(Gravity.CENTER);
            titleTxtView.setTextColor(Color.WHITE);

            //Sets the title text size
            titleTxtView.setTextSize(18);

            //sets the title custom view to dialog
            build.setCustomTitle(titleTxtView);
        }

        //create text view for dialog message
        TextView message_view = new TextView(context);

        //Sets the message text
        message_view.setText(message);

        //Sets the message text size and gravity
        message_view.setTextSize(16);
        message_view.setGravity(Gravity.CENTER_HORIZONTAL);

        //Sets positive listener
        build.setPositiveButton(positiveBtnText, positiveCallback);

        //If negative listener is not null
        if (negativeCallback != null) {
            //Sets negative listener
            build.setNegativeButton(negativeButtonString, negativeCallback);
        }

        //Builds the alert dialog with the given data
        AlertDialog alert = build.create();

        //Sets view to dialog
        alert.setView(message_view, 25, 25, 25, 25);

        //checks activity is finishing or not
        //if not shows the dialog
        if (!((Activity) context).isFinishing()) {
            // context must be an Activity because it is cast. Showing a dialog for a finishing
            // activity fails on its window token, so in that case the dialog is dropped.
            alert.show();
        }
    }

    /**
     * Adjusts the colour and its alpha value
     *
     * @param color color to be converted
     * @param factor alpha value
     * @return color with changed alpha
     */
    public int adjustAlpha(int color, float factor) {
        // factor scales the existing alpha: an opaque colour (255) with factor 0.5 gives
        // round(127.5) = 128. factor should stay within 0..1 to keep alpha in 0..255.
        final int alpha = Math.round(Color.alpha(color) * factor);
        final int red = Color.red(color);
        final int green = Color.green(color);
        final int blue = Color.blue(color);
        return Color.argb(alpha, red, green, blue);
    }

    /**
     * Hides soft keyboard
     * @param context activity context
     */
    public void hideKeyboard(Context context) {
        //Get focused view of activity
        View view = ((Activity) context).getCurrentFocus();

        //checks view is not null
        if (view != null) {
            //Get the InputMethodManager system service
            InputMethodManager imm = (InputMethodManager) context
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            //Hide keyboard with current view
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Validates email address format
     *
     * @param mail input string
     * @return whether an email address or not
     */
    public boolean isValidEmail(String mail) {
        //email validation syntax
        String expression = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@"
                + "[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*(\\.[A-Za-z]{2,})$";

        //Pattern object with the given regular expression
        Pattern p = Pattern.compile(expression);

        //Matcher object with input string
        Matcher m = p.matcher(mail.trim());

        //Result returns from matches method
        return m.matches();
    }

    /**
     * Loads custom helvetica font objects
     */
    public void loadCustomFonts() {
        //helvetica fonts objects
        helvetica = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/HelveticaNeueLTStd-Roman.ttf");
        // These must run before any getHelvetica*Font call; until then the getters return null.
        helveticaBold = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/HelveticaNeueLTStd-Bd.ttf");
        helveticaLight = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/HelveticaNeueLTStd-Lt.ttf");

    }

    /**
     * @param useIPv4 true for an IPv4 address, false for an IPv6 address
     * @return IP address of given type, or empty if none is found
     */
    public static String getIPAddress(boolean useIPv4) {
        // Returns the first non-loopback address of the requested family, in interface enumeration
        // order. Any exception, including having no interfaces, yields "".
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress()) {
                        // Upper-cased, so IPv6 hex digits come back as capitals.
                        String sAddr = addr.getHostAddress().toUpperCase();
                        boolean isIPv4 = addr instanceof Inet4Address;
                        if (useIPv4) {
                            if (isIPv4)
                                return sAddr;
                        } else {
                            if (!isIPv4) {
                                int delim = sAddr.indexOf('%'); // drop IPv6 zone suffix
                                // For example, "FE80::1%WLAN0" becomes "FE80::1".
                                return delim < 0 ? sAddr : sAddr.substring(0, delim);
                            }
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return "";
    }


    /**
     * Pings the host on a background thread and reports the result on the main thread
     *
     * @param host     host to ping
     * @param maxPings maximum number of ping attempts
     * @param callback called with true if the host answered
     */
    public void isReachable(final String host, final int maxPings, final FinishedCallbackIfc callback) {

        // The callback is posted to the main looper exactly once, whatever the outcome.
        final Handler handler = new Handler(Looper.getMainLooper());
        Thread thread = new Thread() {
            @Override
            public void run() {
                Runtime runtime = Runtime.getRuntime();
                try {
                    // Each attempt runs ping with three packets; exit code 0 means at least one
                    // reply came back. A maxPings of 0 or less skips the loop and reports false.
                    for (int i = 0; i < maxPings; i++) {
                        Process pingProcess = runtime.exec(
                                new String[]{"/system/bin/ping", "-c", "3", String.valueOf(host)});
                        // waitFor blocks until ping exits, which is why this work runs on a
                        // separate thread.
                        int exitValue = pingProcess.waitFor();
                        // releases the process and its streams
                        pingProcess.destroy();
                        if (exitValue == 0) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.finished(true);
                                }
                            });
                            return;
                        }
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.finished(false);
                        }
                    });
                    return;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Log.d(TAG, " Exception:" + e);
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.d(TAG, " Exception:" + e);
                }
                // Reached only after an exception. It reports unreachable so the caller still gets
                // an answer.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.finished(false);
                    }
                });
            }
        };

        thread.start();
    }

    /**
     * @param context     context used to get the package manager
     * @param packagename package to look up
     * @return true if the package is installed
     */
    public boolean isPackageInstalled(Context context, String packagename) {
        PackageManager pm = context.getPackageManager();
        boolean installed = false;
        try {
            // Only whether NameNotFoundException is thrown matters; the returned info is not used.
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    /***
     *To check the Dispel Android app is in Foreground
     * @param context AppContext
     * @return returns true if app is in foreground otherwise false
     */
    public boolean isApplicationForeground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        boolean flag = false;
        // Only the first entry of the running process list is compared with this package name, and
        // it counts only while it is in the foreground. A missing list means not foreground.
        if (processes != null && processes.get(0).processName.equals(context.getPackageName())
                && processes.get(0).importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
            flag = true;
        return flag;
    }

    /***
     *To display the Notification on each time
     * @param context AppContext
     * @param title title of the notification
     * @param message message of the notification
     * @param duration duration of the toast
     */
    public void displayNotification(Context context, String title, String message, int duration) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(DispelApplication.getInstance().getPackageManager()
                        .getLaunchIntentForPackage(DispelApplication.getInstance().getPackageName()).getComponent());
        // Request code 0 with FLAG_UPDATE_CURRENT means every call reuses the same PendingIntent.
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(
                        context,
                        0,
                        intent,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
        NotificationCompat.Builder n = new NotificationCompat.Builder(context)
                .setContentTitle(title)
                .setContentText(message)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setAutoCancel(true)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.appicon))
                .setContentIntent(resultPendingIntent);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            n.setSmallIcon(R.drawable.notification_lineicon);
        } else {
            n.setSmallIcon(R.drawable.notification_lineicon);

        }


        NotificationManager mNotificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The fixed id 0 makes each new notification replace the previous one.
        mNotificationManager.notify(0, n.build());
        // The toast is shown in addition to the notification, and only when
        // isApplicationForeground returns true.
        if (isApplicationForeground(context)) {
            Toast toast = Toast.makeText(context, message, duration);
            View view = toast.getView();
            toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 20);
            // Relies on the default toast layout containing a TextView with android.R.id.message.
            // getHelveticaFont returns null unless loadCustomFonts has run, which leaves the
            // default typeface.
            TextView text = view.findViewById(android.R.id.message);
            text.setTextSize(15f);
            text.setTextColor(Color.BLACK);
            text.setTypeface(getHelveticaFont());
            text.setCompoundDrawablesWithIntrinsicBounds(R.drawable.notificationicon, 0, 0, 0);
            text.setGravity(Gravity.CENTER);
            text.setCompoundDrawablePadding(16);
            view.setBackgroundColor(Color.WHITE);
            view.setBackgroundResource(R.drawable.rounded_border);
            toast.show();
        }
    }

    /**
     * Extracts the common name from a Base64 encoded certificate
     */
    public String commonNameFromCertificate(String certificate) {
        // The lazy match stops at the first comma: "CN=client1,O=Org" gives "client1". A CN that
        // is last in the DN has no trailing comma, is not found, and the method returns "".
        String subjectPattern = "CN=(.*?),";
        String clientCn = "";
        // Malformed Base64 throws IllegalArgumentException here, outside the try, so it reaches
        // the caller.
        byte[] decodeByte = Base64.decode(certificate, Base64.DEFAULT);
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            X509Certificate xCert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(decodeByte));
            String dn = xCert.getSubjectDN().getName();
            Pattern pattern = Pattern.compile(subjectPattern, Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(dn);
            if (!matcher.find()) {
                Log.e("Utils", "Cert client name not found");
                return clientCn;
            }
            if (1 != matcher.groupCount()) {
                throw new IllegalArgumentException("Regular expression must contain a single group ");
            }
            clientCn = matcher.group(1);

        } catch (CertificateException e) {
            e.printStackTrace();
        }

        return clientCn;
    }

    /**
     * @return billing days left in cycle
     */
    public int getBillingDaysLeftInCycle() {

        //get user from singleton
        UserData user = CredentialsManager.getInstance().getCurrentUser();

        //get current instance of calendar
        Calendar c = Calendar.getInstance();

        //get current time
        Date today = c.getTime();

        //get billing day for user
        int billingDay = getBillingDayForUser(today, user);
        // Once this month's billing day has passed, the next billing date is in the following
        // month. The day is set to 1 before adding a month so the date lands inside that month,
        // and the billing day is recomputed from that month's length. Example: on 20 March, with
        // bill_31_days 15 and bill_30_days 15, the target is 15 April and 26 days are left.
        if (c.get(Calendar.DAY_OF_MONTH) > billingDay) {
            c.set(Calendar.DAY_OF_MONTH, 1);
            c.add(Calendar.MONTH, 1);
            billingDay = getBillingDayForUser(c.getTime(), user);
        }

        //set billing date the calendar for subtracting days from current date
        c.set(Calendar.DAY_OF_MONTH, billingDay);
        Date billingDate = c.getTime();
        // On the billing day itself the result is 0.
        int daysLeft = daysBetween(today, billingDate);
        return daysLeft;
    }

    /**
     * @param d1 duration start date
     * @param d2 duration end date
     * @return days difference between two dates
     */
    public int daysBetween(Date d1, Date d2) {
        Calendar date1 = getDatePart(d1);
        Calendar date2 = getDatePart(d2);
        int daysBetween = 0;
        // Counts whole calendar days by stepping one date at a time, so a daylight saving change
        // does not shorten or lengthen a day. Returns 0 when d2 is not after d1, and is never
        // negative.
        while (date1.before(date2)) {
            date1.add(Calendar.DATE, 1);
            daysBetween++;
        }
        return daysBetween;
    }

    /**
     * @param date to subtract time
     * @return date alone
     */
    public Calendar getDatePart(Date date) {
        Calendar cal = Calendar.getInstance();       // get calendar instance
        cal.setTime(date);                           // set cal to date
        // HOUR_OF_DAY (0 to 23) is used rather than HOUR, so afternoon times also go to midnight
        // in the default time zone.
        cal.set(Calendar.HOUR_OF_DAY, 0);            // set hour to midnight
        cal.set(Calendar.MINUTE, 0);                 // set minute in hour
        cal.set(Calendar.SECOND, 0);                 // set second in minute
        cal.set(Calendar.MILLISECOND, 0);            // set millisecond in second

        return cal;                                  // return the date part
    }

    /**
     * @param date determines which month
     * @param user user data for bill days
     * @return bill day for the given date
     */
    public int getBillingDayForUser(Date date, UserData user) {
        // user must be non-null. The result stays 0 if the month length matches none of the four
        // cases.
        int billingDay = 0;

        //Instantiate new calendar instance
        Calendar c = Calendar.getInstance();
        c.setTime(date);

        //Gets maxdays in given month
        int monthMaxDays = c.getActualMaximum(Calendar.DAY_OF_MONTH);

        //convert maxdays into bill days
        switch (monthMaxDays) {
            case MAX_DAYS_1:
                billingDay = user.bill_28_days;
                break;
            case MAX_DAYS_2:
                billingDay = user.bill_29_days;
                break;
            case MAX_DAYS_3:
                billingDay = user.bill_30_days;
                break;
            case MAX_DAYS_4:
                billingDay = user.bill_31_days;
                break;
        }

        //return Billing days
        return billingDay;
    }

    /***
     *Get Helvetica Font Style
     * @return helvetica font object
     */
    public Typeface getHelveticaFont() {
        // null until loadCustomFonts has been called.
        return helvetica;
    }

    /***
     *Get Helvetica Font light Style
     * @return helvetica light font object
     */
    public Typeface getHelveticaLightFont() {
        return helveticaLight;
    }

    /***
     *Get Helvetica Font bold Style
     * @return helvetica bold font object
     */
    public Typeface getHelveticaBoldFont() {
        return helveticaBold;
    }

}
