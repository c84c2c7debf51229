package com.jalvolia.zoom.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.google.gson.internal.bind.JsonTreeWriter;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

final class SdkCore implements ZoomEncryptStrings {
  static String androidId;
  static TelephonyManager telephonyManager;
  static String licenseKey;
  static String clientId;
  static String packageName;
  static OkHttpClient httpClient;
  static String checkKey;
  private static char[] encodedChars;
  private static long decodeKey;
  private static int initState;
  static int successCount;
  private static boolean initialized;
  private static final String[] signedPackages;
  private static final String[] allowedPackages;

  static {
    try {
      char[] chars = new char[746];
      ByteBuffer.wrap(""
          .getBytes("ISO-8859-1")).asCharBuffer().get(chars, 0, 746);
      encodedChars = chars;
      decodeKey = -7200096506824950353L;
      initState = InitState.STATE_IDLE;
      successCount = 0;
      initialized = false;
      signedPackages = new String[]{
        decode(25, '\ub27a', 613).intern(),
      };
      allowedPackages = new String[]{
        decode(21, '\ufcd4', 638).intern(),
        decode(16, '\u0000', 659).intern(),
        decode(16, '\u0000', 675).intern(),
        decode(25, '\uccc2', 691).intern(),
        decode(30, '\u0000', 716).intern(),
      };
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }

  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown)
  throws T
  {
    throw (T) thrown;
  }

  private static void notifyFailure(ZoomSDK.InitializeCallback callback)
  {
    if (callback == null) {
      return;
    }
    AsyncTask.execute(new CompletionTask(callback, false));
  }

  @SuppressLint("HardwareIds")
  static void setup(Context context, String key)
  {
    if (initialized) {
      return;
    }
    httpClient = createHttpClient();
    licenseKey = key;
    telephonyManager = ((TelephonyManager) context.getSystemService(decode(5, '\u7f44', 0).intern()));
    packageName = context.getPackageName();
    clientId = DeviceIds.getClientId(context);
    androidId = hashedAndroidId(context);
    initialized = true;
  }

  private static String hashedAndroidId(Context context)
  {
    String id = Settings.Secure.getString(context.getContentResolver(), decode(10, '\ue491', 5).intern());
    boolean useRawId = Build.VERSION.SDK_INT >= 26;
    if (useRawId) {
      return id;
    }
    // Older releases get a hashed identifier.
    try {
      return HashUtil.hmacSha256Hex(Code.getSeed(context), id).substring(16);
    }
    catch (Exception ex) {
      ErrorLogger.log(ex);
      return id;
    }
  }

  private static OkHttpClient createHttpClient()
  {
    OkHttpClient client;
    try {
      X509TrustManager trustManager = TrustManagers.createTrustManager();
      SSLContext sslContext = SSLContext.getInstance(decode(3, '\u0000', 15).intern());
      sslContext.init(null, new TrustManager[]{trustManager}, null);
      TlsSocketFactory socketFactory = new TlsSocketFactory(sslContext.getSocketFactory());
      client = new OkHttpClient.Builder().sslSocketFactory(socketFactory, trustManager).build();
      client.connectionPool().evictAll();
    }
    catch (GeneralSecurityException ex) {
      ex.printStackTrace();
      throw new RuntimeException();
    }
    return client;
  }

  // Decodes an entry of the encoded string table.
  private static String decode(int length, char key, int offset)
  {
    char[] chars = new char[length];
    for (int i = 0; i < length; i++)
    {
      chars[i] = ((char) (encodedChars[offset + i] ^ i * decodeKey ^ key));
    }
    return new String(chars);
  }

  static int getInitState()
  {
    return initState;
  }

  static void setState()
  {
    initState = InitState.STATE_READY;
  }

  static String buildInfoString(String value)
  {
    String separator = decode(1, '\u966b', 42).intern();
    Locale locale = Locale.getDefault();
    String info = decode(24, '\u0000', 18).intern() + packageName + separator + value + separator + androidId + separator + Build.MODEL + separator + ZoomSDK.version() + separator + locale.toString() + separator + locale.getLanguage();
    return info;
  }

  static boolean isWifiConnected(Context context)
  {
    NetworkInfo networkInfo = ((ConnectivityManager) context.getSystemService(decode(12, '\u0000', 43).intern())).getActiveNetworkInfo();
    if (networkInfo == null)
    {
      return false;
    }
    boolean wifi = networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
    return networkInfo.isConnected() & wifi;
  }

  static void initializeAsync(Context context, final ZoomSDK.InitializeCallback callback)
  {
    final Context appContext = context.getApplicationContext();
    if (initState != InitState.STATE_LOADING)
    {
      if (!LicenseVerifier.verifyLicense(context))
      {
        if (!isSdkPackageValid(context))
        {
          try
          {
            Request request = ApiClient.requestBuilder(decode(44, '\uada1', 55).intern(), Boolean.FALSE).post(new FormBody.Builder().build()).build();
            httpClient.newCall(request).enqueue(new Callback()
            {
              @Override
              public final void onResponse(Call call, Response response) throws IOException
              {
                if (response.isSuccessful())
                {
                  initializeCompletion(appContext, response.body().string(), callback);
                  return;
                }
                if (response.code() == 401)
                {
                  initState = InitState.STATE_RETRY;
                  notifyFailure(callback);
                  return;
                }
                handleFallback(appContext, callback);
              }

              @Override
              public final void onFailure(Call call, IOException e)
              {
                handleFallback(appContext, callback);
              }
            });
            return;
          }
          catch (ApiClient.RequestException ex)
          {
            handleFallback(context, callback);
            return;
          }
        }
      }
      initState = InitState.STATE_LOADING;
      SdkCore.InitRequest config = new SdkCore.InitRequest();
      config.sdkDebug = Boolean.FALSE;
      config.allowTracking = Boolean.TRUE;
      config.gpsPermitted = Integer.valueOf(100);
      SdkController.trackingMode = InitMode.MODE_ONLINE;
      if (callback != null)
      {
        AsyncTask.execute(new CompletionTask(callback, true));
      }
      return;
    }
    if (callback != null)
    {
      AsyncTask.execute(new CompletionTask(callback, true));
    }
  }

  private static void initializeCompletion(Context context, String json, ZoomSDK.InitializeCallback callback)
  {
    boolean succeeded;
    try
    {
      try
      {
        boolean videoDisabled;
        try
        {
          InitResponse response = new Gson().fromJson(json, InitResponse.class);
          String mode = response.meta.mode;
          if (mode.equals(decode(3, '\ubc98', 99).intern()))
          {
            SdkController.trackingMode = InitMode.MODE_OFFLINE;
          }
          else if (mode.equals(decode(4, '\u0000', 102).intern()))
          {
            SdkController.trackingMode = InitMode.MODE_ONLINE;
          }
          Code.updateAndSave(context, SdkController.trackingMode, response.data);
          if (SdkController.trackingMode == InitMode.MODE_OFFLINE)
          {
            SharedPreferences preferences = context.getSharedPreferences(decode(17, '\u906d', 106).intern(), Context.MODE_PRIVATE);
            String storedVersion = preferences.getString(decode(39, '\u0000', 123).intern(), null);
            if (storedVersion == null)
            {
              ZoomSDK.onVersionChanged();
              SharedPreferences.Editor editor = preferences.edit();
              editor.putString(decode(39, '\u0000', 123).intern(), ZoomSDK.version());
              editor.apply();
            }
            else
            if (!storedVersion.equals(ZoomSDK.version()))
            {
              ZoomSDK.onVersionChanged();
              SharedPreferences.Editor editor = preferences.edit();
              editor.putString(decode(39, '\u0000', 123).intern(), ZoomSDK.version());
              editor.apply();
            }
          }
          SdkController.buildInfo = response.data.id;
          checkKey = response.data.checksum;
          videoDisabled = response.data.videoDisabled;
          try
          {
            SdkController.retryCount = response.data.appId.intValue();
            int retryFlag = response.data.retryFlag.intValue();
            if (retryFlag > 0)
            {
              LockoutLogger.addAttempts(context, retryFlag);
            }
            double versionZero = response.data.versionZero.doubleValue();
            double versionOne = response.data.versionOne.doubleValue();
            if (!Double.isNaN(versionZero) && !Double.isNaN(versionOne))
            {
              ZoomNativeBridge.loadNativeLibrary();
              ZoomNativeBridge.i(versionZero, versionOne);
            }
          }
          catch (Throwable ex)
          {
            ex.getMessage();
          }
        }
        catch (Throwable ex)
        {
          videoDisabled = false;
          ex.getMessage();
        }
        if ((SdkController.trackingMode == InitMode.MODE_OFFLINE) && videoDisabled)
        {
          initState = InitState.STATE_ERROR;
          succeeded = false;
        }
        else
        {
          initState = InitState.STATE_LOADING;
          succeeded = true;
        }
      }
      catch (Throwable ex)
      {
        ex.printStackTrace();
        succeeded = false;
      }
    }
    catch (Throwable ex)
    {
      notifyFailure(callback);
      throw rethrow(ex);
    }
    if (callback != null)
    {
      AsyncTask.execute(new CompletionTask(callback, succeeded));
    }
    new TempCacheFiles.CacheFileReader(context).execute(new Void[0]);
    EventCache.flushEvents(context);
  }

  private static void handleFallback(Context context, ZoomSDK.InitializeCallback callback)
  {
    initState = InitState.STATE_CACHED;
    if (!Code.initialize(context))
    {
      if (callback != null)
      {
        AsyncTask.execute(new CompletionTask(callback, false));
      }
      return;
    }
    initState = InitState.STATE_READY;
    SdkController.trackingMode = Code.getKind(context);
    if (callback != null)
    {
      AsyncTask.execute(new CompletionTask(callback, true));
    }
  }

  static void sendRequest(EnrollmentPayload payload, boolean includeExtra, final Outcome outcome)
  {
    Gson mapper = new GsonBuilder().disableHtmlEscaping().create();
    JsonObject params = new JsonObject();
    params.addProperty(decode(14, '\u0000', 208).intern(), payload.json);
    ArrayList<String> tags = payload.tags;
    JsonElement tagsNode;
    if (tags != null)
    {
      Class type = tags.getClass();
      JsonTreeWriter writer = new JsonTreeWriter();
      mapper.toJson(tags, type, writer);
      tagsNode = writer.get();
    }
    else
    {
      tagsNode = JsonNull.INSTANCE;
    }
    params.add(decode(2, '\u481b', 222).intern(), tagsNode);
    if (includeExtra)
    {
      JsonArray extra = new JsonArray();
      extra.add(decode(13, '\u0000', 224).intern());
      params.add(decode(4, '\u0000', 237).intern(), extra);
    }
    params.addProperty(decode(19, '\u0000', 241).intern(), payload.enrollmentSessionId);
    params.addProperty(decode(19, '\u0000', 260).intern(), payload.diagnosticSessionId);
    params.addProperty(decode(12, '\u0000', 279).intern(), payload.diagnosticId);
    params.addProperty(decode(8, '\u75f1', 291).intern(), androidId);
    params.addProperty(decode(10, '\u1cca', 299).intern(), Build.MANUFACTURER);
    params.addProperty(decode(11, '\u0000', 309).intern(), Build.MODEL);
    params.addProperty(decode(15, '\u0000', 320).intern(), Build.VERSION.RELEASE);
    params.addProperty(decode(12, '\u253c', 335).intern(), decode(7, '\u0000', 347).intern());
    params.addProperty(decode(13, '\uea8e', 354).intern(), packageName);
    params.addProperty(decode(11, '\u0000', 367).intern(), ZoomSDK.version());
    params.addProperty(decode(13, '\u0000', 378).intern(), Integer.valueOf(SdkController.retryCount));
    String errorMessage = payload.errorMessage;
    String url;
    if ((errorMessage != null) && !errorMessage.isEmpty())
    {
      params.addProperty(decode(15, '\u0000', 391).intern(), errorMessage);
      url = decode(53, '\u0000', 406).intern();
    }
    else
    {
      url = decode(46, '\ubfd4', 459).intern();
    }
    try
    {
      Request request = ApiClient.postRequest(url, params);
      httpClient.newCall(request).enqueue(new Callback()
      {
        @Override
        public final void onResponse(Call call, Response response) throws IOException
        {
          if (response.isSuccessful())
          {
            successCount++;
            outcome.onSuccess();
            return;
          }
          outcome.onFailure();
        }

        @Override
        public final void onFailure(Call call, IOException e)
        {
          outcome.onFailure();
        }
      });
    }
    catch (ApiClient.RequestException ex)
    {
      ex.printStackTrace();
      outcome.onFailure();
    }
  }

  static void fetchConfig(Context context)
  {
    if (initState != InitState.STATE_READY)
    {
      return;
    }
    final Context appContext = context.getApplicationContext();
    try
    {
      Request request = ApiClient.requestBuilder(decode(44, '\uada1', 55).intern(), Boolean.FALSE).post(new FormBody.Builder().build()).build();
      httpClient.newCall(request).enqueue(new Callback()
      {
        @Override
        public final void onResponse(Call call, Response response) throws IOException
        {
          if (response.isSuccessful())
          {
            initializeCompletion(appContext, response.body().string(), null);
          }
        }

        @Override
        public final void onFailure(Call call, IOException e)
        {
        }
      });
    }
    catch (ApiClient.RequestException ex)
    {
      // The refresh is skipped when the request cannot be built.
    }
  }

  private static boolean isSdkPackageValid(Context context)
  {
    String appPackage = context.getPackageName();
    String signature;
    try
    {
      Bundle metaData = context.getPackageManager().getApplicationInfo(appPackage, PackageManager.GET_META_DATA).metaData;
      if (metaData == null)
      {
        return false;
      }
      signature = metaData.getString(decode(20, '\u430f', 505).intern());
      if (signature == null)
      {
        return false;
      }
      if (!Arrays.asList(allowedPackages).contains(appPackage))
      {
        return false;
      }
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
      return false;
    }
    try
    {
      if (Arrays.asList(signedPackages).contains(appPackage))
      {
        String expected = HashUtil.hmacSha256Hex((decode(23, '\ubd9c', 525).intern() + appPackage).getBytes(decode(5, '\u0000', 548).intern()), decode(60, '\ue55a', 553).intern());
        return (expected.toLowerCase()).equals(signature.toLowerCase());
      }
      return false;
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
    return false;
  }

  static final class InitState
  {
    public static final int STATE_IDLE = 1;
    public static final int STATE_LOADING = 2;
    public static final int STATE_RETRY = 3;
    public static final int STATE_ERROR = 4;
    public static final int STATE_CACHED = 5;
    public static final int STATE_READY = 6;
    private static final int[] VALUES = new int[]{STATE_IDLE,STATE_LOADING,STATE_RETRY,STATE_ERROR,STATE_CACHED,STATE_READY};

    public static int[] values()
    {
      return VALUES.clone();
    }

    protected InitState()
    {
    }
  }


  static final class InitMode
  {
    public static final int MODE_OFFLINE = 1;
    public static final int MODE_ONLINE = 2;
    private static final int[] VALUES = new int[]{MODE_OFFLINE,MODE_ONLINE};

    public static int[] values()
    {
      return VALUES.clone();
    }

    protected InitMode()
    {
    }
  }


  static class InitResponse
  {
    @SerializedName("meta")
    ResponseMeta meta;
    @SerializedName("data")
    SdkCore.InitRequest data;
    private InitResponse()
    {
    }
    static class ResponseMeta
    {
      @SerializedName("code")
      Integer code;
      @SerializedName("mode")
      String mode;
      @SerializedName("ok")
      Boolean ok;
    }
  }


  static class InitRequest {
    @SerializedName("at")
    Boolean allowTracking = false;
    @SerializedName("ai")
    Integer appId;
    @SerializedName("ct")
    Integer countryCode;
    @SerializedName("ds")
    Integer dataSize = 10;
    @SerializedName("vd")
    Boolean videoDisabled = false;
    @SerializedName("sd")
    Boolean sdkDebug = false;
    @SerializedName("tr")
    Integer trackingId;
    @SerializedName("va")
    Integer validAt;
    @SerializedName("st")
    Double startTime = 0.0;
    @SerializedName("rf")
    Integer retryFlag;
    @SerializedName("id")
    String id;
    @SerializedName("se")
    Boolean sessionEnabled = true;
    @SerializedName("wl")
    Boolean walletLinked;
    @SerializedName("lv")
    Boolean livenessVerified = true;
    @SerializedName("gp")
    Integer gpsPermitted = 0;
    @SerializedName("v1")
    Double versionOne;
    @SerializedName("me")
    Boolean mediaEnabled = true;
    @SerializedName("am")
    Boolean amEnabled = false;
    @SerializedName("ck")
    String checksum;
    @SerializedName("v0")
    Double versionZero;
  }

  abstract static class Outcome
  {
    void onSuccess()
    {
    }

    void onFailure()
    {
    }
  }
}
