// Stand-in for HoloEverywhere's Activity, which no registry serves: a bare subclass of
// ActionBarSherlock's SherlockFragmentActivity, which has every member the project calls.
package org.holoeverywhere.app;

import com.actionbarsherlock.app.SherlockFragmentActivity;

public class Activity extends SherlockFragmentActivity {
}
