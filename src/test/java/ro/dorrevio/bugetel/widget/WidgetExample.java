/*
 * Plays the launcher for the app's widgets: it finds each broadcast receiver in this package that
 * handles ACTION_APPWIDGET_UPDATE, prints its description, minimum size and preview drawable from
 * its provider XML, then builds it by class name and sends it an update with a fresh widget id
 * counting up from 100. Last, it prints what the widgets logged under RNWidgetProvider.
 */
package ro.dorrevio.bugetel.widget;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Does the launcher's part, not run by `mvn test`: mvn -q test -Dtest=WidgetExample */
@RunWith(RobolectricTestRunner.class)
public class WidgetExample {
  /**
   * The Android attribute namespace, needed to look up android: attributes in the provider XML.
   */
  private static final String ANDROID = "http://schemas.android.com/apk/res/android";

  @Test
  public void launcher() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    PackageManager packageManager = context.getPackageManager();
    Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(context.getPackageName());
    int widgetId = 100;
    // GET_META_DATA fills the receivers' metadata; without it loadXmlMetaData finds no provider
    // resource.
    for (ResolveInfo resolved : packageManager.queryBroadcastReceivers(update, PackageManager.GET_META_DATA)) {
      ActivityInfo receiver = resolved.activityInfo;
      XmlResourceParser provider = receiver.loadXmlMetaData(packageManager, AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
      // Skips to the first start tag, the provider XML's root element, whose attributes hold the
      // sizes and preview.
      while (provider.next() != XmlResourceParser.START_TAG) { }
      int preview = provider.getAttributeResourceValue(ANDROID, "previewImage", 0);
      System.out.println(receiver.name + ": \"" + context.getString(receiver.descriptionRes) + "\", min "
        + provider.getAttributeValue(ANDROID, "minWidth") + " x " + provider.getAttributeValue(ANDROID, "minHeight")
        + ", preview " + context.getResources().getResourceEntryName(preview)
        + " (" + context.getDrawable(preview).getIntrinsicWidth() + " px wide)");
      // Needs a public no-argument constructor, as the platform does when it creates a receiver.
      BroadcastReceiver widget = (BroadcastReceiver) Class.forName(receiver.name).getDeclaredConstructor().newInstance();
      widget.onReceive(context, new Intent(update).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {widgetId++}));
    }
    // ShadowLog holds what was logged during the run, so the widgets' handed-on updates can be
    // printed here.
    for (ShadowLog.LogItem handedOn : ShadowLog.getLogsForTag("RNWidgetProvider")) {
      System.out.println("handed on: " + handedOn.msg);
    }
  }
}
