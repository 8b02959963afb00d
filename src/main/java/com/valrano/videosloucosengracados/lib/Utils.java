/*
 * Static helpers for reading JSON fields with defaults, checking connectivity, GPS and file
 * presence, turning post dates into relative Portuguese text, and sending backend requests through
 * one shared Volley queue. Sharing either counts the share through contaSharePost and opens the
 * Android chooser, or starts an image download when the local copy is absent. Playback takes two
 * steps that share static fields: preparePlay stores the context, file and post, and playNow reads
 * them to open the image or video screen. The static token, when non-empty, is appended to the
 * share-count request.
 */
package com.valrano.videosloucosengracados.lib;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.StrictMode;
import android.util.Log;
import android.view.Gravity;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.valrano.videosloucosengracados.ImagemActivity;
import com.valrano.videosloucosengracados.R;
import com.valrano.videosloucosengracados.VideoActivity;
import com.valrano.videosloucosengracados.model.Post;

import hotchemi.android.rate.AppRate;
import hotchemi.android.rate.OnClickButtonListener;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class Utils
 *
 */
public class Utils {

    private static final String TAG = "Utils";

    /**
     * Empty means no token; contaSharePost only appends it to the share-count URL when it is
     * non-empty.
     */
    public static String token = "";
    /**
     * These three fields carry a pending playback from preparePlay to playNow. playNow does
     * nothing while preparePlayFile is empty, and otherwise reads preparePost, so the two must be
     * set together.
     */
    public static String preparePlayFile = "";
    public static Context preparePlayContext;
    public static Post preparePost;
    public static final String username = "api_user";
    public static final String password = "YOUR_API_PASSWORD";
    public static String urlRequestToken = "https://videos.example/dev/videos-engracados/api/autenticar/token.json";
    public static String urlPostsList = "https://videos.example/dev/videos-engracados/api/posts/listar.json?formato=video";
    public static String urlPostsListMobile = "https://videos.example/dev/videos-engracados/api/mobile/posts/listar.json?formato=video";
    public static String urlCategoriasList = "https://videos.example/dev/videos-engracados/api/post-categorias/v2/listar.json?formato=video";
    public static String urlUserRegister = "https://videos.example/dev/videos-engracados/api/gcm-usuarios/atualizar.json?";
    public static String urlUserUpdate = "https://videos.example/dev/videos-engracados/api/mobile/app-user/update.json";
    /**
     * This URL ends in '?' so parameters can be appended; contaSharePost turns it into
     * '...?&token=<token>'.
     */
    public static String urlCountComp = "https://videos.example/dev/videos-engracados/api/post/compartilhamento/contabilizar.json?";
    public static String urlCommentsList = "https://videos.example/dev/videos-engracados/api/post-comments/listar.json?";
    public static String urlCommentNew = "https://videos.example/dev/videos-engracados/api/mobile/post-comments/novo.json?";
    public static String urlCommentDelete = "https://videos.example/dev/videos-engracados/api/mobile/post-comments/excluir.json?";
    public static String urlPostLike = "https://videos.example/dev/videos-engracados/api/mobile/post-like/update.json?";
    /**
     * Created lazily by getRequestQueue; every request in this class goes through it.
     */
    private static RequestQueue requestQueue;

    /**
     * RequestQueue getRequestQueue: the app's one request queue, made on first use
     *
     * @param context Context
     */
    public static RequestQueue getRequestQueue(Context context) {
        // Built from the application context, so the long-lived queue does not keep the calling
        // activity alive.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return requestQueue;
    }

    /**
     * boolean isOnline
     *
     * @param context Context
     */
    public static boolean isOnline(Context context) {

        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Null when there is no default network, which the next line treats as offline; a network
        // that exists but is still connecting also counts as offline.
        NetworkInfo netInfo = cm.getActiveNetworkInfo();

        return netInfo != null && netInfo.isConnected();
    }

    /**
     * String onlyFileName
     *
     * @param path String
     */
    public static String onlyFileName(String path) {
        // Takes the last '/' segment: 'a/b/c.mp4' gives 'c.mp4', a string with no slash is
        // returned whole, and 'a/b/' gives 'b' because split drops trailing empty pieces.
        String[] substrings = path.split("/");
        String fileName = substrings[substrings.length-1];
        return fileName;
    }

    /**
     * boolean fileExist
     *
     * @param fullpath String
     */
    public static boolean fileExist(String fullpath) {
        // True for directories as well as files, since only existence is checked.
        File dir = new File(fullpath);
        if (dir.exists()) {
            return true;
        }
        return false;
    }

    /**
     * File getEnvironment
     *
     * @param context getApplicationContext
     */
    public static File getEnvironment(Context context) {
        // App-specific external storage in a 'files' subfolder. This can be null when external
        // storage is unavailable, and a path built from it then starts with 'null' and is never
        // found.
        return context.getExternalFilesDir("files");
    }

    /**
     * boolean fileInDevicethroughUrl
     *
     * @param context
     * @param baseurl String
     */
    public static boolean fileInDevicethroughUrl(Context context, String baseurl) {
        // Looks in the app-specific folder from getEnvironment, not in the public Downloads folder
        // that share and verifyDownloadFileExists use. A URL ending in '/abc.mp4' is checked as
        // abc.mp4 inside that folder.
        String fileName = onlyFileName(baseurl);
        String fullpath = getEnvironment(context)+"/"+fileName;
        if (fileExist(fullpath)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * int valueIntJSON
     *
     * @param json
     * @param field String
     */
    public static int valueIntJSON(JSONObject json, String field) {
        // Defaults to 0 for a missing or JSON-null field and for a value that can't be read as an
        // int. org.json coerces numeric strings, so '12' gives 12, while 'abc' throws, is logged,
        // and gives 0.
        int i = 0;
        try {
            if (! json.isNull(field)) {
                i = json.getInt(field);
            }
        } catch (JSONException e) {
            Log.v("Util", "Erro: "+e.getMessage());
        }
        return i;
    }

    /**
     * String valueStringJSON
     *
     * @param json
     * @param field String
     */
    public static String valueStringJSON(JSONObject json, String field) {
        // Empty string when the field is missing or null; getString turns non-string values into
        // text, so 5 becomes '5'.
        String i = "";
        try {
            if (! json.isNull(field)) {
                i = json.getString(field);
            }
        } catch (JSONException e) {
            Log.v("Util", "Erro: "+e.getMessage());
        }
        return i;
    }

    /**
     * double valueDoubleJSON
     *
     * @param json
     * @param field String
     */
    public static double valueDoubleJSON(JSONObject json, String field) {
        // 0.0 for missing, null or non-numeric values.
        double d = 0;
        try {
            if (! json.isNull(field)) {
                d = json.getDouble(field);
            }
        } catch (JSONException e) {
            Log.v("Util", "Erro: "+e.getMessage());
        }
        return d;
    }

    /**
     * String valueObjectForStringJSON
     *
     * @param json
     * @param field String
     * @param value String
     */
    public static String valueObjectForStringJSON(JSONObject json, String field, String value) {
        // Reads json[field][value]. Returns empty when field is missing or null, and also, through
        // the caught exception, when field is not an object or value is absent inside it.
        String i = "";
        try {
            if (! json.isNull(field)) {
                i = json.getJSONObject(field).getString(value);
            }
        } catch (JSONException e) {
            Log.v("Util", "Erro: "+e.getMessage());
        }
        return i;
    }

    /**
     * int valueObjectForIntJSON
     *
     * @param json
     * @param field String
     * @param value String
     */
    public static int valueObjectForIntJSON(JSONObject json, String field, String value) {
        // Same nested lookup as valueObjectForStringJSON, read as an int with 0 as the default.
        int i = 0;
        try {
            if (! json.isNull(field)) {
                i = json.getJSONObject(field).getInt(value);
            }
        } catch (JSONException e) {
            Log.v("Util", "Erro: "+e.getMessage());
        }
        return i;
    }

    /**
     * share
     *
     * @param mc Context
     * @param post Post
     * @param progressbar ProgressBar
     */
    public static void share(Context mc, Post post, ProgressBar progressbar) {

        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        // The local copy lives in the public Downloads subfolder and is named after the last
        // segment of the post's file URL.
        String filename = onlyFileName(post.getArquivoUrl());
        String path = getDirectoryPathDownloads(mc)+"/"+ filename;
        Uri uriPath = Uri.fromFile(new File(path));

        // A match with DownloadFile.onDownloadFileName is treated as that file still being
        // fetched. Sharing stops there and a toast appears 120 px below the top.
        if (DownloadFile.onDownloadFileName.equals(filename)) {
            Toast toast = Toast.makeText(mc, "Conteúdo está sendo baixado", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.TOP, 0, 120);
            toast.show();
        } else {
            if (Utils.fileExist(path)) {
                // The share is counted on the server and in Analytics before the chooser opens. It
                // is therefore counted even if the user cancels or no app can take it.
                Utils.contaSharePost(mc, post.getId());
                Analytics.eventShare(post.getId(), post.getArquivoFormato());
                try {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SEND);
                    intent.putExtra(Intent.EXTRA_STREAM, uriPath);
                    intent.setType(post.getArquivoFormato() + "/*");
                    // Without a receiving app the chooser is skipped with no message.
                    if (intent.resolveActivity(mc.getPackageManager()) != null) {
                        mc.startActivity(Intent.createChooser(intent, "Compartilhar"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(mc, "Ocorreu um erro durante o compartilhamento", Toast.LENGTH_LONG).show();
                }
            } else {
                // A missing image is downloaded for sharing, a missing video only shows a hint,
                // and any other format does nothing.
                if (post.getArquivoFormato().equals("image")) {
                    DownloadImageForShare download = new DownloadImageForShare();
                    download.iniciar(mc, post, filename, progressbar);
                } else if (post.getArquivoFormato().equals("video")) {
                    Toast toast = Toast.makeText(mc, "Para compartilhar você precisa carregar o video", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.TOP, 0, 120);
                    toast.show();
                }
            }
        }
    }

    /**
     * void userAppRegister
     *
     * @param mc Context
     * @param token String
     * @param android_id String
     */
    public static void userAppRegister(final Context mc, final String token, final String android_id) {

        // Registration state lives in the private 'AppRegister' preferences, and every outcome
        // below writes through this one editor.
        final SharedPreferences sp = mc.getApplicationContext().getSharedPreferences("AppRegister", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sp.edit();

        if (Utils.isOnline(mc)) {

            StringRequest creq = new StringRequest(Request.Method.POST, urlUserRegister,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                JSONObject jsonRoot = new JSONObject(response);
                                // A reply without 'response', 'message' or 'status' throws here
                                // and is caught below, and nothing is saved.
                                JSONObject jsonResponse = jsonRoot.getJSONObject("response");

                                String message = jsonResponse.getString("message");

                                // On 'ok' the server's id is stored with is_register true. Any
                                // other status keeps the token and device id with is_register
                                // false, the same state written on a network error and when
                                // offline.
                                if (jsonResponse.getString("status").equals("ok")) {
                                    int app_register_id = jsonResponse.getInt("app_register_id");

                                    editor.putInt("id", app_register_id);
                                    editor.putString("device_id", android_id);
                                    editor.putBoolean("is_register", true);
                                    editor.commit();
                                } else {
                                    editor.putString("device_token", token);
                                    editor.putString("device_id", android_id);
                                    editor.putBoolean("is_register", false);
                                    editor.commit();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();
                    editor.putString("device_token", token);
                    editor.putString("device_id", android_id);
                    editor.putBoolean("is_register", false);
                    editor.commit();
                }
            }) {

                // Sent as the form-encoded POST body; app_id is a fixed value.
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("gcm_regid", token);
                    params.put("uuid", android_id);
                    params.put("app_id", "6");
                    return params;
                }
            };
            getRequestQueue(mc).add(creq);
        } else {
            // Offline, no request is made and only the unregistered state is saved.
            editor.putString("device_token", token);
            editor.putString("device_id", android_id);
            editor.putBoolean("is_register", false);
            editor.commit();
        }
    }

    /**
     * boolean isGPSEnabled
     *
     * @param mc Context
     */
    public static boolean isGPSEnabled(Context mc) {
        // Only the GPS provider is checked; network-based location does not count.
        LocationManager lm = (LocationManager)mc.getSystemService(Context.LOCATION_SERVICE);
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * void GPSEnable
     *
     * @param context Context
     * @param message String
     */
    public static void GPSEnable(final Context context, String message) {
        // Nothing is shown when GPS is already on. The dialog builder needs a context that can
        // show a window, normally an activity.
        if (! isGPSEnabled(context)) {
            new AlertDialog.Builder(context).setMessage(message).setPositiveButton("Sim", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                    // 'Sim' opens the system location settings; nothing here checks GPS again
                    // afterwards.
                    Intent gpsOptionsIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    context.startActivity(gpsOptionsIntent);
                }
            }).setNegativeButton("Não", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                    paramDialogInterface.cancel();
                }
            }).show();
        }
    }

    /**
     * String differentDateWithToday
     *
     * @param created String
     */
    public static String differentDateWithToday(String created) {

        try {
            // Expects a two-digit year, month, day, hour, minute and second followed by a numeric
            // zone offset such as -0300. Any other form throws, is caught below, and yields an
            // empty string.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyMMddHHmmssZ");
            Date dateParse = simpleDateFormat.parse(created);
            Date dateNow =  Calendar.getInstance().getTime();
            long different = dateNow.getTime() - dateParse.getTime();
            long secondsInMilli = 1000;
            long minutesInMilli = secondsInMilli * 60;
            long hoursInMilli = minutesInMilli * 60;
            long daysInMilli = hoursInMilli * 24;
            // Each unit is the remainder left after the larger unit. For a difference of 3,725,000
            // ms: seconds = 3725 % 60 = 5, minutes = 62 % 60 = 2, hours = 1, days = 0, so the
            // result is '1 hora atrás'.
            long elapsedSeconds = different / secondsInMilli % 60;
            long elapsedMinutes = different / minutesInMilli % 60;
            long elapsedHours = different / hoursInMilli % 24;
            long elapsedDays = different / daysInMilli;
            // A date under a minute in the future gives negative seconds, for example '-30
            // segundos atrás'. Larger future gaps match no branch and return the empty string.
            if (elapsedDays == 0 && elapsedHours == 0 && elapsedMinutes == 0) {
                if (elapsedSeconds == 0) {
                    return "Agora";
                } else {
                    return elapsedSeconds + " segundos atrás";
                }
            } else if (elapsedDays == 0 && elapsedHours == 0 && elapsedMinutes > 0) {
                if (elapsedMinutes == 1) {
                    return elapsedMinutes + " minuto atrás";
                } else {
                    return elapsedMinutes + " minutos atrás";
                }
            } else if (elapsedDays == 0 && elapsedHours > 0) {
                if (elapsedHours == 1) {
                    return elapsedHours + " hora atrás";
                } else {
                    return elapsedHours + " horas atrás";
                }
            } else if (elapsedDays > 0 && elapsedDays < 7) {
                if (elapsedDays == 1) {
                    return elapsedDays + " dia atrás";
                } else {
                    return elapsedDays + " dias atrás";
                }
            } else if (elapsedDays >= 7) {

                // Seven days or more switches to an absolute date with the Portuguese month name
                // and time, in the device's default time zone.
                SimpleDateFormat posFormatter = new SimpleDateFormat("d 'de' MMMM 'às' HH:mm", new Locale("pt", "BR"));
                return posFormatter.format(dateParse);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * void preparePlay
     *
     * @param context
     * @param file String
     * @param post
     */
    public static void preparePlay(Context context, String file, Post post) {
        // Stores the pending item first, so playNow can read it either right away or on a later
        // call.
        Utils.preparePlayContext = context;
        Utils.preparePlayFile = file;
        Utils.preparePost = post;
        // When Ads.showInterstitial returns true, playback is not started here; the stored fields
        // keep it pending for a later playNow.
        if (!Ads.showInterstitial()) {
            playNow();
        }
    }

    /**
     * void playNow
     */
    public static void playNow() {
        // An empty file means nothing is pending. The fields are not cleared after starting, so a
        // repeated call opens the same item again.
        if (!preparePlayFile.isEmpty()) {
            if (preparePost.getArquivoFormato().equals("image")) {
                Intent it = new Intent(preparePlayContext, ImagemActivity.class);
                // The image screen gets the post id and the file under 'imagem'; the video screen
                // also gets the cover URL under 'capa'.
                it.putExtra("id", preparePost.getId());
                it.putExtra("imagem", preparePlayFile);
                preparePlayContext.startActivity(it);
            } else if (preparePost.getArquivoFormato().equals("video")) {
                Intent it = new Intent(preparePlayContext, VideoActivity.class);
                it.putExtra("id", preparePost.getId());
                it.putExtra("video", preparePlayFile);
                it.putExtra("capa", preparePost.getCapaUrl());
                preparePlayContext.startActivity(it);
            }
        }
    }

    /**
     * void contaSharePost
     *
     * @param context
     * @param post_id
     */
    public static void contaSharePost(final Context context, final int post_id) {
        String showUrl = urlCountComp;
        // Because urlCountComp ends in '?', the result is '...?&token=<token>'; with no token the
        // base URL is used as is.
        if (! "".equals(token)) {
            showUrl = showUrl + "&token=" + token;
        }
        // Offline calls are dropped rather than queued, so that share goes uncounted on the
        // server.
        if (Utils.isOnline(context)) {
            StringRequest creq = new StringRequest(Request.Method.POST, showUrl,
                    new Response.Listener<String>() {
                        // The response body is ignored; only errors are logged.
                        @Override
                        public void onResponse(String response) {
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    // The post id is sent in the POST body as a string.
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("post", post_id+"");
                    return params;
                }
            };
            getRequestQueue(context).add(creq);
        }
    }

    /**
     * void verifyAppRate
     *
     * @param context
     */
    public static void verifyAppRate(Activity context) {
        // The dialog needs at least 2 days since install and 3 launches, waits 4 days between
        // reminders, and has no 'later' button; each button press goes to Analytics. monitor()
        // runs before the check below because it records the launch that the conditions count.
        AppRate.with(context).setInstallDays(2).setLaunchTimes(3).setRemindInterval(4)
                .setShowLaterButton(false).setDebug(false).setOnClickButtonListener(new OnClickButtonListener() {
            @Override
            public void onClickButton(int which) {
                Analytics.eventRateApp(which);
            }
        }).monitor();
        AppRate.showRateDialogIfMeetsConditions(context);
    }

    /**
     * File getDirectoryPathDownloads
     *
     * @param mc Context
     */
    public static File getDirectoryPathDownloads(Context mc) {
        // The folder name comes from the dir string resource and sits under the shared public
        // Downloads directory.
        String folder = mc.getResources().getString(R.string.dir);
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), folder);
    }

    /**
     * boolean verifyDownloadFileExists
     *
     * @param mc Context
     * @param url String
     */
    public static boolean verifyDownloadFileExists(Context mc, String url) {
        // Same location share uses for its local copy: the last URL segment inside
        // getDirectoryPathDownloads.
        String filename = onlyFileName(url);
        File path = getDirectoryPathDownloads(mc);
        return fileExist(path+"/"+filename);
    }
}
