// Stand-in for the Brightcove Player SDK's BrightcovePlayer (com.brightcove.player.view), the activity base of
// the video service's player, which is not served here. The subclass sets up its own layout and video view.
package com.brightcove.player.view;

import android.app.Activity;

public class BrightcovePlayer extends Activity {
}
