/*
 * Uses the Zoom SDK to start a meeting as host or join one as a participant. Either public entry
 * point stores its arguments in fields and initializes the SDK with the JWT. The SDK then calls
 * onZoomSDKInitializeResult, which registers this object as the meeting listener and reads those
 * fields to start or join. Failures are logged to Timber and Crashlytics and are never reported
 * back to the caller.
 */
package evnedor.android.activities;

import android.content.Context;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import timber.log.Timber;

import us.zoom.sdk.JoinMeetingOptions;
import us.zoom.sdk.JoinMeetingParam4WithoutLogin;
import us.zoom.sdk.MeetingService;
import us.zoom.sdk.MeetingServiceListener;
import us.zoom.sdk.MeetingStatus;
import us.zoom.sdk.StartMeetingParamsWithoutLogin;
import us.zoom.sdk.ZoomError;
import us.zoom.sdk.ZoomSDK;
import us.zoom.sdk.ZoomSDKInitParams;
import us.zoom.sdk.ZoomSDKInitializeListener;

public class ZoomManager implements MeetingServiceListener, ZoomSDKInitializeListener
{
  private static final String TAG = "ZoomMeetingManager";
  private static final String WEB_DOMAIN = "zoom.us";
  private final Context context;
  /**
   * These fields carry arguments from the public calls to the asynchronous init callback; each
   * call overwrites them.
   */
  private String userId;
  private String userName;
  private String zoomAccessToken;
  private String meetingId;
  private String meetingPassword;
  private String sdkToken;
  private String registrantToken;

  public ZoomManager(Context context)
  {
    this.context = context;
  }

  public void joinMeeting(String sdkToken, String meetingId, String meetingPassword, String userName, String registrantToken)
  {
    this.sdkToken = sdkToken;
    this.meetingId = meetingId;
    this.meetingPassword = meetingPassword;
    this.userName = userName;
    this.registrantToken = registrantToken;
    initializeSdk();
  }

  public void startMeeting(String sdkToken, String meetingId, String meetingPassword, String userName, String zoomAccessToken, String userId)
  {
    this.sdkToken = sdkToken;
    this.meetingId = meetingId;
    this.meetingPassword = meetingPassword;
    this.userName = userName;
    this.zoomAccessToken = zoomAccessToken;
    this.userId = userId;
    // Cleared so that a token left over from an earlier join cannot turn a host start into a join.
    this.registrantToken = null;
    initializeSdk();
  }

  /**
   * Runs on every join or start; the result arrives later in onZoomSDKInitializeResult, not in the
   * return value.
   */
  private void initializeSdk()
  {
    final ZoomSDK zoomSDK = ZoomSDK.getInstance();
    ZoomSDKInitParams initParams = new ZoomSDKInitParams();
    initParams.jwtToken = sdkToken;
    initParams.domain = WEB_DOMAIN;
    zoomSDK.initialize(context, this, initParams);
  }

  @Override
  public void onMeetingStatusChanged(MeetingStatus status, int errorCode, int internalErrorCode)
  {
    // Only the FAILED status is logged; every other status change is ignored.
    if (status == MeetingStatus.MEETING_STATUS_FAILED)
    {
      Timber.tag(TAG).e("MeetingStatusChanged: ErrorCode=%d, internalErrorCode=%d", errorCode, internalErrorCode);
      FirebaseCrashlytics.getInstance().log("MeetingStatusChanged: ErrorCode=" + errorCode + ", internalErrorCode=" + internalErrorCode);
    }
  }

  @Override
  public void onZoomSDKInitializeResult(int errorCode, int internalErrorCode)
  {
    if (errorCode != ZoomError.ZOOM_ERROR_SUCCESS)
    {
      Timber.tag(TAG).e("ZoomSDKInitializeError: ErrorCode=%d, internalErrorCode=%d", errorCode, internalErrorCode);
      FirebaseCrashlytics.getInstance().log("ZoomSDKInitializeError: ErrorCode: " + errorCode + ", internalErrorCode=" + internalErrorCode);
    }
    else
    {
      // The listener is registered before the meeting call, so status changes from that call are
      // observed.
      registerMeetingServiceListener();
      startMeeting();
    }
  }

  @Override
  public void onZoomAuthIdentityExpired()
  {
    Timber.tag(TAG).e("ZoomAuthIdentityExpired");
    FirebaseCrashlytics.getInstance().log("ZoomAuthIdentityExpired");
  }

  /**
   * Returns without action when there is no meeting service or a meeting is not idle. It logs and
   * returns when the SDK is not initialized or meetingId is null.
   */
  private void startMeeting()
  {
    ZoomSDK sdk = ZoomSDK.getInstance();
    MeetingService meetingService = sdk.getMeetingService();

    if (meetingService == null)
      return;

    if (meetingService.getMeetingStatus() != MeetingStatus.MEETING_STATUS_IDLE)
      return;

    if (!sdk.isInitialized())
    {
      Timber.tag(TAG).e("ZoomConferenceStartError, ZoomSDK has not been initialized successfully");
      FirebaseCrashlytics.getInstance().log("ZoomConferenceStartError, ZoomSDK has not been initialized successfully");
      return;
    }

    if (meetingId == null)
    {
      Timber.tag(TAG).e("ZoomConferenceStartError, the informed meeting_id is null");
      FirebaseCrashlytics.getInstance().log("ZoomConferenceStartError, the informed meeting_id is null");
      return;
    }

    JoinMeetingOptions joinMeetingOptions = new JoinMeetingOptions();
    joinMeetingOptions.no_driving_mode = true;
    joinMeetingOptions.no_invite = true;
    joinMeetingOptions.meeting_views_options = 32;

    // a registrant token means joining as a participant; otherwise the user hosts
    if (registrantToken != null)
    {
      joinMeetingOptions.webinar_token = registrantToken;
      joinMeeting(meetingService, joinMeetingOptions);
    }
    else
      startMeeting(meetingService, joinMeetingOptions);
  }

  /**
   * A join uses the password; the registrant token travels in the options as webinar_token.
   */
  private void joinMeeting(MeetingService meetingService, JoinMeetingOptions joinMeetingOptions)
  {
    JoinMeetingParam4WithoutLogin joinMeetingParams = new JoinMeetingParam4WithoutLogin();
    joinMeetingParams.meetingNo = meetingId;
    joinMeetingParams.password = meetingPassword;
    joinMeetingParams.displayName = userName;
    int result = meetingService.joinMeetingWithParams(context, joinMeetingParams, joinMeetingOptions);
    Timber.tag(TAG).e("joinMeetingWithParams result=%s", result);
  }

  /**
   * A host start uses userId and zoomAccessToken instead of a password.
   */
  private void startMeeting(MeetingService meetingService, JoinMeetingOptions joinMeetingOptions)
  {
    StartMeetingParamsWithoutLogin startMeetingParams = new StartMeetingParamsWithoutLogin();
    startMeetingParams.meetingNo = meetingId;
    startMeetingParams.displayName = userName;
    startMeetingParams.userId = userId;
    startMeetingParams.zoomAccessToken = zoomAccessToken;
    int result = meetingService.startMeetingWithParams(context, startMeetingParams, joinMeetingOptions);
    Timber.tag(TAG).e("startMeetingWithParams result=%s", result);
  }

  private void registerMeetingServiceListener()
  {
    ZoomSDK sdk = ZoomSDK.getInstance();
    MeetingService meetingService = sdk.getMeetingService();

    if (meetingService != null)
      meetingService.addListener(this);
  }
}
