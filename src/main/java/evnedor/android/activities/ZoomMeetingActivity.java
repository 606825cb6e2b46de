/*
 * Meeting screen where Back runs the SDK's leave action instead of closing directly.
 */
package evnedor.android.activities;

import us.zoom.sdk.MeetingActivity;

public class ZoomMeetingActivity extends MeetingActivity
{
  @Override
  public void onBackPressed()
  {
    onClickLeave();
  }
}
