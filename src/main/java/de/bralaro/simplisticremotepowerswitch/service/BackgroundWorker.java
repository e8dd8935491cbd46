package de.bralaro.simplisticremotepowerswitch.service;

import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import app.prefs.ConnectionSettings;
import app.prefs.PluginBundleKeys;

import de.bralaro.simplisticremotepowerswitch.R;
import host.PluginHost;
import notification.NotificationCompatAccess;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManagerFactory;

/**
 * Handle the communication with the FRITZ!Box.
 */
public class BackgroundWorker extends JobIntentService {
  public static final String TAG = BackgroundWorker.class.getSimpleName();

  // Intent bundle keys
  public static final String EXTRA_ACTION = TAG + "_ACTION";
  public static final String EXTRA_ACTION_TARGET = TAG + "_ACTION_TARGET";
  public static final String EXTRA_RESULT_RECEIVER = TAG + "_RESULT_RECEIVER";
  public static final String EXTRA_RESULT = TAG + "_RESULT";
  public static final String EXTRA_RESULT_FOR_ACTION = TAG + "_RESULT_FOR_ACTION";

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {

    // run in the foreground while working
    if (Build.VERSION.SDK_INT >= 26) {
      NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
      if (notificationManager != null) {
        // The app name doubles as the channel id. Creating a channel that already exists is
        // allowed, so this can run on every start.
        String notificationChannelId = getString(R.string.app_name);
        NotificationChannel mChannel = new NotificationChannel(notificationChannelId, getString(R.string.string_notification_category), NotificationManager.IMPORTANCE_DEFAULT);
        notificationManager.createNotificationChannel( mChannel );

        Notification notification = new Notification.Builder(this, mChannel.getId())
                .setContentText(getString(R.string.string_background_working))
                .setAutoCancel(true)
                .build();
        // startForeground needs a non-zero id, and the pre-26 branch uses the same id. When the
        // NotificationManager is null on API 26 and above, the service is not put into the
        // foreground.
        startForeground(42, notification);
      }
    } else {
        // Before API 26 the notification is assembled step by step on the older Builder. Each
        // SDK_INT check guards calls that exist only from that API level on.
        Notification notification;
        String notificationChannelId = getString(R.string.app_name);

        List<NotificationCompat.Action> actions = new ArrayList<>();
        List<NotificationCompat.Action> invisibleActions = new ArrayList<>();

        notification = new Notification();
        notification.when = System.currentTimeMillis();
        notification.audioStreamType = Notification.STREAM_DEFAULT;
        List<String> people = new ArrayList<>();
        CharSequence contentTitle = NotificationCompatAccess.limitCharSequenceLength(getString(R.string.app_name));
        CharSequence contentText = NotificationCompatAccess.limitCharSequenceLength(getString(R.string.string_background_working));
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        List<Bundle> mActionExtrasList = new ArrayList<>();
        Bundle mExtras = new Bundle();

        final Notification.Builder b;
        if (Build.VERSION.SDK_INT >= 26) {
          b = new Notification.Builder(this, notificationChannelId);
        } else {
          b = new Notification.Builder(this);
        }
        b.setWhen(notification.when)
                .setSmallIcon(notification.icon, notification.iconLevel)
                .setContent(notification.contentView)
                .setTicker(notification.tickerText, null)
                .setVibrate(notification.vibrate)
                .setLights(notification.ledARGB, notification.ledOnMS,
                        notification.ledOffMS)
                .setOngoing((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0)
                .setOnlyAlertOnce(
                        (notification.flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0)
                .setAutoCancel((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0)
                .setDefaults(notification.defaults)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setContentInfo(null)
                .setContentIntent(null)
                .setDeleteIntent(notification.deleteIntent)
                .setFullScreenIntent(null, (notification.flags & Notification.FLAG_HIGH_PRIORITY) != 0)
                .setLargeIcon((Bitmap) null)
                .setNumber(0)
                .setProgress(0, 0, false);
        if (Build.VERSION.SDK_INT < 21) {
          b.setSound(notification.sound, notification.audioStreamType);
        }
        if (Build.VERSION.SDK_INT >= 16) {
          b.setSubText(null).setUsesChronometer(false).setPriority(Notification.PRIORITY_DEFAULT);
          Iterator<NotificationCompat.Action> actionIterator = actions.iterator();

          while(actionIterator.hasNext()) {
            NotificationCompat.Action action = actionIterator.next();
            if (Build.VERSION.SDK_INT >= 20) {
              Notification.Action.Builder actionBuilder = new Notification.Action.Builder(action.icon, action.title, action.actionIntent);
              androidx.core.app.RemoteInput[] mRemoteInputs = action.getRemoteInputs();
              if (mRemoteInputs != null) {
                RemoteInput[] remoteInputs = new RemoteInput[mRemoteInputs.length];
                if (mRemoteInputs.length > 0) {
                  // converting remote inputs is not supported
                  androidx.core.app.RemoteInput remoteInput = mRemoteInputs[0];
                  throw null;
                }

                for(int i = 0; i < remoteInputs.length; ++i) {
                  actionBuilder.addRemoteInput(remoteInputs[i]);
                }
              }

              Bundle actionExtras;
              if (action.getExtras() != null) {
                actionExtras = new Bundle(action.getExtras());
              } else {
                actionExtras = new Bundle();
              }

              actionExtras.putBoolean("android.support.allowGeneratedReplies", action.getAllowGeneratedReplies());
              if (Build.VERSION.SDK_INT >= 24) {
                actionBuilder.setAllowGeneratedReplies(action.getAllowGeneratedReplies());
              }

              actionExtras.putInt("android.support.action.semanticAction", action.getSemanticAction());
              if (Build.VERSION.SDK_INT >= 28) {
                actionBuilder.setSemanticAction(action.getSemanticAction());
              }

              actionExtras.putBoolean("android.support.action.showsUserInterface", action.getShowsUserInterface());
              actionBuilder.addExtras(actionExtras);
              b.addAction(actionBuilder.build());
            } else if (Build.VERSION.SDK_INT >= 16) {
              mActionExtrasList.add(NotificationCompatAccess.writeActionAndGetExtras(b, action));
            }
          }
        }

        if (Build.VERSION.SDK_INT >= 19) {
          b.setShowWhen(true);
          if (Build.VERSION.SDK_INT < 21 && !people.isEmpty()) {
            mExtras.putStringArray("android.people", people.toArray(new String[people.size()]));
          }
        }

        if (Build.VERSION.SDK_INT >= 20) {
          b.setLocalOnly(false).setGroup(null).setGroupSummary(false).setSortKey(null);
        }

        Bundle tmpExtrasBundle = null;
        if (Build.VERSION.SDK_INT >= 21) {
          b.setCategory(null).setColor(0).setVisibility(Notification.VISIBILITY_PRIVATE).setPublicVersion(null).setSound(notification.sound, notification.audioAttributes);
          Iterator<String> personIterator = people.iterator();

          while(personIterator.hasNext()) {
            String ps = personIterator.next();
            b.addPerson(ps);
          }

          if (invisibleActions.size() > 0) {
            tmpExtrasBundle = new Bundle();
            Bundle carExtras = tmpExtrasBundle.getBundle("android.car.EXTENSIONS");
            if (carExtras == null) {
              carExtras = new Bundle();
            }

            Bundle invisibleActionExtras = new Bundle();

            for(int i = 0; i < invisibleActions.size(); ++i) {
              invisibleActionExtras.putBundle(Integer.toString(i), NotificationCompatAccess.getBundleForAction(invisibleActions.get(i)));
            }

            carExtras.putBundle("invisible_actions", invisibleActionExtras);

            tmpExtrasBundle.putBundle("android.car.EXTENSIONS", carExtras);
            mExtras.putBundle("android.car.EXTENSIONS", carExtras);
          }
        }

        if (Build.VERSION.SDK_INT >= 24) {
          b.setExtras(tmpExtrasBundle).setRemoteInputHistory((CharSequence[]) null);
        }

        if (Build.VERSION.SDK_INT >= 26) {
          b.setBadgeIconType(Notification.BADGE_ICON_NONE).setShortcutId(null).setTimeoutAfter(0L).setGroupAlertBehavior(Notification.GROUP_ALERT_ALL);
          if (!TextUtils.isEmpty(notificationChannelId)) {
            b.setSound(null).setDefaults(0).setLights(0, 0, 0).setVibrate(null);
          }
        }

        if (Build.VERSION.SDK_INT >= 26) {
          notification = b.build();
        } else if (Build.VERSION.SDK_INT >= 24) {
          notification = b.build();
        } else if (Build.VERSION.SDK_INT >= 21) {
          // no 'tmpExtrasBundle' for Android 5.0 and Android 5.1
          b.setExtras(mExtras);
          notification = b.build();

          if (0 != 0) {
            notification.contentView = null;
          }

          if (0 != 0) {
            notification.headsUpContentView = null;
          }

          if (0 != 0) {
            notification.bigContentView = null;
          }
        } else if (Build.VERSION.SDK_INT >= 20) {
          b.setExtras(mExtras);
          notification = b.build();

          if (0 != 0) {
            notification.contentView = null;
          }

          if (0 != 0) {
            notification.bigContentView = null;
          }

          if (0 != 0) {
            if (notification.getGroup() != null && (notification.flags & Notification.FLAG_GROUP_SUMMARY) != 0 && 0 == 2) {
              notification.sound = null;
              notification.vibrate = null;
              notification.defaults &= ~Notification.DEFAULT_SOUND;
              notification.defaults &= ~Notification.DEFAULT_VIBRATE;
            }

            if (notification.getGroup() != null && (notification.flags & Notification.FLAG_GROUP_SUMMARY) == 0 && 0 == 1) {
              notification.sound = null;
              notification.vibrate = null;
              notification.defaults &= ~Notification.DEFAULT_SOUND;
              notification.defaults &= ~Notification.DEFAULT_VIBRATE;
            }
          }
        } else if (Build.VERSION.SDK_INT >= 19) {
          SparseArray<Bundle> actionExtrasMap = NotificationCompatAccess.buildActionExtrasMap(mActionExtrasList);
          if (actionExtrasMap != null) {
            mExtras.putSparseParcelableArray("android.support.actionExtras", actionExtrasMap);
          }

          b.setExtras(mExtras);
          notification = b.build();

          if (0 != 0) {
            notification.contentView = null;
          }

          if (0 != 0) {
            notification.bigContentView = null;
          }
        } else if (Build.VERSION.SDK_INT >= 16) {
          notification = b.build();
          Bundle extras = NotificationCompat.getExtras(notification);
          Bundle mergeBundle = new Bundle(mExtras);

          // Keys already present in extras are kept; only keys missing there are copied over from
          // mExtras.
          for(String key : mExtras.keySet()) {
            if (extras.containsKey(key)) {
              mergeBundle.remove(key);
            }
          }

          extras.putAll(mergeBundle);
          SparseArray<Bundle> actionExtrasMap = NotificationCompatAccess.buildActionExtrasMap(mActionExtrasList);
          if (actionExtrasMap != null) {
            NotificationCompat.getExtras(notification).putSparseParcelableArray("android.support.actionExtras", actionExtrasMap);
          }

          if (0 != 0) {
            notification.contentView = null;
          }

          if (0 != 0) {
            notification.bigContentView = null;
          }
        } else {
          notification = b.getNotification();
        }

      startForeground(42, notification);
    }

    // given intent requires this to run async
    Thread workingThread = new Thread( new ActionRunner(intent, this, startId) );
    // Each start command gets its own thread, which calls stopSelf(startId) when its action ends;
    // that stops the service only when no later start command has arrived. If the process is
    // killed, START_REDELIVER_INTENT hands the same intent back, so the action, a toggle included,
    // may run again.
    workingThread.start();

    // redeliver the intent if the service gets killed
    return START_REDELIVER_INTENT;
  }

  /**
   * Create the actual connection object which then can be used to interact with the FRITZ!Box.
   *
   * @param connectionSettings specified and validated settings for the connection attempt
   * @param requestUrl         the already configured/encoded URL to the requested service
   * @throws IOException propagates errors occured while trying to open a connection to the FRITZ!Box
   */
  public final Response openConnection(ConnectionSettings connectionSettings, String requestUrl) throws IOException {
    URL url;
    try {
      // The scheme alone decides between a plain and a TLS connection below. requestUrl is used as
      // path and query exactly as given.
      url = new URL(connectionSettings.useHttps ? "https" : "http", connectionSettings.hostname, connectionSettings.port, requestUrl);
    } catch (MalformedURLException e) {
      Log.e(TAG, "Malformed URL '" + (connectionSettings.useHttps ? "https" : "http") + "://" + connectionSettings.hostname + ":" + connectionSettings.port);
      return new Response(1, getString(R.string.error_illegal_address));
    }

    // is normal http:// connection
    if (url.getProtocol().equalsIgnoreCase("http")) {
      // openConnection() does not contact the host yet. Network errors surface later, when
      // readResponse() reads the stream.
      HttpURLConnection connection = (HttpURLConnection) url.openConnection();
      return new Response(0, connection);
    }


    // is https:// connection
    if (connectionSettings.certificate != null && !connectionSettings.certificate.equals("")) {
      // The certificate is installed again on every HTTPS call that has one. This happens before
      // the connection object is created, so the new default socket factory and verifier apply to
      // it.
      try {
        installCertificate(connectionSettings.certificate);
      } catch (CertificateException | NoSuchAlgorithmException e) {
        Log.e(TAG, "Unsupported algorithm for certificate!", e);
        return new Response(6, getString(R.string.error_invalid_certificate));
      } catch (KeyStoreException | KeyManagementException | IOException e) {
        Log.e(TAG, "Couldn't create KeyStore!", e);
        return new Response(3, getString(R.string.error_broken_system));
      }
    }

    HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
    return new Response(0, connection);
  }

  /**
   * Interact with the FRITZ!Box, to first authenticate and then tell it to switch specific smart home devices on or off.
   *
   * @param intent The configured intent request for the task.
   */
  @Override
  public void onHandleWork(Intent intent) {
    ResultReceiver resultReceiver = intent.getParcelableExtra(EXTRA_RESULT_RECEIVER);
    int action = intent.getIntExtra(EXTRA_ACTION, 0);
    String actionTarget = intent.getStringExtra(EXTRA_ACTION_TARGET);
    Intent finalIntent = intent.getParcelableExtra(PluginBundleKeys.EXTRA_FINAL_INTENT);
    ConnectionSettings settings = new ConnectionSettings(this);
    Response response;
    String sid = null;

    // don't even try to connect, if the app hasn't been configured, yet
    if ("".equals(settings.hostname)) {
      // An empty hostname counts as not configured, so no connection is tried and code 8 is
      // reported.
      response = new Response(8, getString(R.string.error_not_configured_yet));
    } else { // fine, go on

      StringBuilder challengeRequestUrl = new StringBuilder("login_sid.lua");
      challengeRequestUrl.append("?username=");
      challengeRequestUrl.append(settings.getUsername());

      // pass the stored session id, if there is one
      if (!settings.sessionId.equals("")) {
        // With a stored sid, the server answers either with that session still valid, which skips
        // the password exchange, or with a fresh challenge.
        challengeRequestUrl.append("&sid=");
        challengeRequestUrl.append(settings.sessionId);
      }

      login:
      {
        try {
          // connect to url to acquire challenge || sid
          response = openConnection(settings, challengeRequestUrl.toString());

          if (response.code == 0) {
            response = readResponse(response.connection);
          } else {
            break login;
          }
        } catch (SSLHandshakeException e) {
          // Caught before IOException, its superclass. A handshake failure is reported as an
          // untrusted certificate (code 9) rather than as an unreachable host.
          Log.e(TAG, "SSLHandshakeException while trying to connect to Fritz!Box:", e);
          response = new Response(9, getString(R.string.error_certificate_untrusted));
          break login;
        } catch (IOException e) {
          Log.e(TAG, "IOException while trying to connect to Fritz!Box: '" + e + "'.", e);
          response = new Response(2, getString(R.string.error_host_not_reachable));
          break login;
        }

        // check if we've already an valid session id
        String foundSid = findTagValue(response.body, "SID");
        // is old sid
        if (foundSid != null && !foundSid.equals("0000000000000000")) {
          // Session still valid: the response keeps code 0 from readResponse, and its body becomes
          // the sid used below.
          response.body = foundSid;
        } else {
          // request the challenge from the response we got
          String challenge = findTagValue(response.body, "Challenge");

          if (challenge == null) {
            Log.w(TAG, "Couldn't find challenge in response from Fritz!Box!");
            response = new Response(5, getString(R.string.error_unexpected_answer));
            break login;
          }

          try {
            // calculate the response from the challenge and password
            String challengeResponse = buildResponseHash(challenge, settings.password);
            String responseString = String.format("%s?username=%s&response=%s", "login_sid.lua", settings.getUsername(), challengeResponse);

            response = readResponse(openConnection(settings, responseString).connection);
          } catch (UnsupportedEncodingException | NoSuchAlgorithmException e) {
            Log.e(TAG, "Broken device!", e);
            response = new Response(3, getString(R.string.error_broken_system));
            break login;
          } catch (IOException e) {
            Log.e(TAG, "IOException while trying to connect to Fritz!Box: '" + e + "'.", e);
            response = new Response(2, getString(R.string.error_host_not_reachable));
            break login;
          }

          // read new sid
          foundSid = findTagValue(response.body, "SID");
          // A missing SID after answering the challenge is treated the same as a rejected login
          // (code 4).
          if (foundSid == null || "0000000000000000".equals(foundSid)) {
            Log.w(TAG, "Wrong username or password while trying to log into Fritz!Box.");
            response = new Response(4, getString(R.string.error_wrong_password));
            break login;
          } else {
            response = new Response(0, foundSid);
          }
        }
      }

      // keep the sid for the following request
      if (response.code == 0) {
        sid = response.body;
      }
    }

    // get smart home action
    // all the following needs an explizit valid sid
    if (response.code == 0) {
      String requestString;

      // Action codes are 1 to list devices, 2 to switch on, 3 to switch off and 4 to toggle the
      // device named by the target. Any other value, including the default 0 when the extra is
      // missing, ends with code 7 and sends no request.
      switch (action) {
        case 1:
          requestString = String.format("%s?switchcmd=getdevicelistinfos&sid=%s", "webservices/homeautoswitch.lua", urlEncode(sid));
          break;
        case 2:
          requestString = String.format("%s?switchcmd=setswitchon&ain=%s&sid=%s", "webservices/homeautoswitch.lua", urlEncode(actionTarget), urlEncode(sid));
          break;
        case 3:
          requestString = String.format("%s?switchcmd=setswitchoff&ain=%s&sid=%s", "webservices/homeautoswitch.lua", urlEncode(actionTarget), urlEncode(sid));
          break;
        case 4:
          requestString = String.format("%s?switchcmd=setswitchtoggle&ain=%s&sid=%s", "webservices/homeautoswitch.lua", urlEncode(actionTarget), urlEncode(sid));
          break;
        default:
          Log.e(TAG, "Illegal action '" + action + "'!");
          response = new Response(7, getString(R.string.error_illegal_action));
          requestString = null;
          break;
      }

      // execute the request
      if (response.code == 0) {
        try {
          response = readResponse(openConnection(settings, requestString).connection);
        } catch (FileNotFoundException e) {
          // HttpURLConnection throws FileNotFoundException for a not-found status when the body is
          // read. For switch actions this is reported as the device being gone (10), and for the
          // device list as 11. It must be caught before IOException, its superclass.
          Log.e(TAG, "FileNotFoundException while trying to connect to Fritz!Box: '" + e + "'.", e);
          if (action != 1) {
            response = new Response(10, getString(R.string.error_device_removed));
          } else {
            response = new Response(11, getString(R.string.string_error_not_found));
          }
        } catch (IOException e) {
          Log.e(TAG, "IOException while trying to connect to Fritz!Box: '" + e + "'.", e);
          response = new Response(2, getString(R.string.error_host_not_reachable));
        }
      }
    }

    // The session id is stored as soon as login succeeds, even if the following action fails. It
    // is written only when it differs from the stored one, so the next call can try it first
    // without the password. apply() writes asynchronously.
    if (sid != null && !sid.equals(settings.sessionId)) {
      settings.sessionId = sid;
      SharedPreferences.Editor editor = settings.preferences.edit();
      editor.putString(settings.sessionKey, sid);
      editor.apply();
    }

    // report back to the caller's result receiver, if one was given
    if (resultReceiver != null) {
      // A result receiver takes precedence over the final intent. It gets response.code as the
      // result code, the body (data or error message) and the action this result answers.
      Bundle bundle = new Bundle();
      bundle.putString(EXTRA_RESULT, response.body);
      bundle.putInt(EXTRA_RESULT_FOR_ACTION, action);

      resultReceiver.send(response.code, bundle);
    } else if (finalIntent != null) {
        // otherwise report to the plugin host via the final intent
        Bundle resultBundle;

        // Success is posted with -1 and failure with 2. "%new_state" is filled only when the check
        // on the final intent's extras passes; otherwise no bundle is passed.
        if (response.code == 0) {
          if (PluginHost.supports(finalIntent.getExtras(), 4)) {
            resultBundle = new Bundle();
            resultBundle.putString("%new_state", response.body);
          } else {
            resultBundle = null;
          }

          PluginHost.reportFinished(getApplicationContext(), finalIntent, -1, resultBundle);
        } else {
          resultBundle = new Bundle();
          resultBundle.putString("%errmsg", response.body);

          PluginHost.reportFinished(getApplicationContext(), finalIntent, 2, resultBundle);
        }
    }
  }

  /**
   * Read and parse the response from FRITZ!Box into a consistent object.
   *
   * @param connection A usable connection to the FRITZ!Box.
   * @throws IOException propagates errors occured while trying to open a connection to the FRITZ!Box
   */
  public final Response readResponse(HttpURLConnection connection) throws IOException {

    // Without a Content-Encoding header, the body is decoded as UTF-8.
    String charset = connection.getContentEncoding();
    StringBuilder body = new StringBuilder();
    char buffer[] = new char[1000];
    InputStreamReader reader = null;

    if (charset == null) charset = "UTF-8";

    try {
      reader = new InputStreamReader(connection.getInputStream(), charset);
      int count;
      // read and check for end of stream
      while ((count = reader.read(buffer, 0, buffer.length)) != -1) {
        // build entire response answer - only append the relevant amount of bytes from our buffer
        body.append(buffer, 0, count);
      }
    } finally {
      // and don't forget the tidy up
      if (reader != null) {
        reader.close();
      }
      // The connection is disconnected even if reading throws, so each connection handed out in a
      // Response serves exactly one read.
      connection.disconnect();
    }

    return new Response(0, body.toString());
  }

  /**
   * Encode AIN string or session ID or user name for use in URLs.
   *
   * @param rawUrlString unencoded user name or password or AIN or session ID
   * @return encoded input string
   */
  public final String urlEncode(String rawUrlString) {
    // Null passes through unchanged. If the UTF-8 encoder is missing, an empty string is returned
    // instead of throwing.
    if (rawUrlString == null) {
      return null;
    }

    try {
      return URLEncoder.encode(rawUrlString, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      Log.e(TAG, "Broken device!", e);
      return "";
    }
  }

  /**
   * Calculate the response code from the challenge and password.
   *
   * @param challenge The challenge sent by the FRITZ!Box.
   * @param password  The password set to the FRITZ!Box.
   * @return The challenge response, i.e. the challenge, a dash and the MD5 hash.
   * @throws UnsupportedEncodingException             the device doesn't support UTF-16LE
   * @throws java.security.NoSuchAlgorithmException   the device doesn't support MD5
   */
  public final String buildResponseHash(String challenge, String password) throws UnsupportedEncodingException, NoSuchAlgorithmException {
    // Example: challenge "1234abcd" and password "pw" give the string "1234abcd-pw". Its 11
    // characters become 22 UTF-16LE bytes, two per character, which are hashed with MD5. The
    // 16-byte digest becomes 32 lowercase hex digits, and the result is "1234abcd-" followed by
    // those 32 digits.
    StringBuilder stringBuilder = new StringBuilder();

    // Response string is <challenge>-<md5_hash>, where md5_hash is built from
    // challenge and password, converted to UTF-16LE and converted to a hex value
    stringBuilder.append(challenge).append("-").append(password);
    // FRITZ!Box uses UTF-16LE encoding
    byte[] block = stringBuilder.toString().getBytes("UTF-16LE");

    MessageDigest digest = MessageDigest.getInstance("MD5");
    // %02x on a byte prints its unsigned value, so negative bytes still give exactly two digits
    // (-1 gives "ff").
    block = digest.digest(block);

    // clear the buffer
    stringBuilder.setLength(0);
    // convert to hex and prepend with challenge & dash
    for (byte rawByte : block)
      stringBuilder.append(String.format("%02x", rawByte));

    return String.format("%s-%s", challenge, stringBuilder);
  }

  /**
   * Handle the parsing of xml tags in a string to find the tag by name and read the associated (first) value.
   *
   * @param tag  The name of the xml tag, like <name>tag</name>.
   * @param body The potential xml code sourrounding the searched tag.
   * @return The first valid found content of the tag tag.
   */
  public final String findTagValue(String body, String tag) {
    Matcher matcher;

    // The tag name goes into the regular expression unchanged, and matching ignores case. The
    // content must be non-empty and free of '<', so an empty element or one with nested markup
    // yields null. Only the first match counts.
    matcher = Pattern.compile("<" + tag + ">([^<]+)</" + tag + ">", Pattern.CASE_INSENSITIVE).matcher(body);
    // return first match or null
    return matcher.find() ? matcher.group(1) : null;
  }

  /**
   * Adds the FRITZ!Box CA to the trusted entries in the localy used TrustStore.
   *
   * @param caCertificate A string / file content as X.509 encoded certificate from the FRITZ!Box.
   * @throws java.io.IOException                           the KeyStore couldn't be initialized or the input stream couldn't be closed
   * @throws java.security.KeyManagementException          the SSLContext couldn't be initialized
   * @throws java.security.KeyStoreException               the KeyStore or the TrustManagerFactory didn't work
   * @throws java.security.cert.CertificateException       the X.509 certificate couldn't be parsed or stored
   * @throws java.security.NoSuchAlgorithmException        the current device doesn't support TrustManagers or TLS
   */
  public final void installCertificate(String caCertificate) throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
    final HostnameVerifier defaultVerifier;
    final Certificate ca;

    ByteArrayInputStream caInput = null;
    try {
      // the FRITZ!Box certificate, hopefully
      CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
      // read with specific 'charset' to avoid this Exception
      // java.security.cert.CertificateException: Could not parse certificate: java.io.IOException: Incomplete data
      caInput = new ByteArrayInputStream(caCertificate.getBytes("UTF-8"));

      // Unparsable input throws CertificateException here, which openConnection reports as code 6.
      ca = certificateFactory.generateCertificate(caInput);

      // supply the certificate to the TrustStore
      String keyStoreType = KeyStore.getDefaultType();
      KeyStore keyStore = KeyStore.getInstance(keyStoreType);
      keyStore.load(null, null);
      keyStore.setCertificateEntry("ca", ca);

      // create a TrustManager that trusts the FRITZ!Box CA in our TrustStore
      String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
      TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);

      tmf.init(keyStore);

      // create an SSLContext that uses our TrustManager
      SSLContext context = SSLContext.getInstance("TLS");
      context.init(null, tmf.getTrustManagers(), null);
      // The key store was loaded empty and holds only the given certificate, so connections using
      // this default socket factory trust only peers that chain to it. The system CA set is not
      // part of this trust manager. The factory is process-wide and is replaced on every call.
      HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
    } finally {
      if (caInput != null) {
        caInput.close();
      }
    }

    defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
    // Each call replaces the process-wide default verifier with one that wraps whatever verifier
    // was the default at that moment, so repeated calls nest one more wrapper each time. It
    // applies to every HttpsURLConnection created afterwards in this process, not only to
    // connections to the configured host.
    HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
      @Override
      public boolean verify(String hostname, SSLSession session) {
        // accept whatever the default verifier accepts
        if (defaultVerifier.verify(hostname, session)) {
          return true;
        }

        // also accept hosts addressed by an IPv4 or IPv6 address literal,
        // as long as they present the installed FRITZ!Box certificate
        if ((hostname.matches("\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}") ||
            hostname.matches("\\[([\\da-fA-F]{1,4})?(:([\\da-fA-F]{1,4})?){2,7}\\]")) &&
            presentsCertificate(session, ca)) {
          return true;
        }

        return false;
      }
    });
  }

  /**
   * True when any certificate in the peer chain either equals the installed one or has a signature
   * that verifies against its public key. If the session has no verified peer, the result is
   * false.
   */
  private static boolean presentsCertificate(SSLSession session, Certificate ca) {
    try {
      for (Certificate peer : session.getPeerCertificates()) {
        if (peer.equals(ca)) {
          return true;
        }
        try {
          peer.verify(ca.getPublicKey());
          return true;
        } catch (GeneralSecurityException e) {
          // not issued by the installed certificate
        }
      }
    } catch (SSLPeerUnverifiedException e) {
      return false;
    }
    return false;
  }

  /**
   * Result of one step. Code 0 means success. The other codes used here are 1 illegal address, 2
   * host not reachable, 3 broken system, 4 wrong password, 5 unexpected answer, 6 invalid
   * certificate, 7 illegal action, 8 not configured, 9 untrusted certificate, 10 device removed
   * and 11 not found. Each constructor sets either body or connection. On failure body holds the
   * user-facing message and connection stays null.
   */
  public class Response {
    public int code;
    // String == answer, conn == connection
    public String body = null;
    public HttpURLConnection connection = null;

    public Response(int c, String resp) {
      code = c;
      body = resp;
    }

    public Response(int c, HttpURLConnection conn) {
      code = c;
      connection = conn;
    }
  }

  public class ActionRunner implements Runnable {
    public Intent intent;
    public BackgroundWorker worker;
    public int startId;

    public ActionRunner(Intent intent_, BackgroundWorker worker_, int startId_) {
      intent = intent_;
      worker = worker_;
      startId = startId_;
    }

    @Override
    public void run() {
      // Runs on the worker thread; the service is stopped only after the result has been sent.
      worker.onHandleWork(intent);
      worker.stopSelf(startId);
    }
  }
}
