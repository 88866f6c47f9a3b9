/*
 * Checks that three widget receivers are declared in the manifest, each pointing at its own
 * provider XML, preview drawable and description string, and that an update sent to a widget is
 * logged under that widget's class name with its id.
 */
package ro.dorrevio.bugetel.widget;

import static org.junit.Assert.assertEquals;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import ro.dorrevio.bugetel.R;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
  private final Context context = RuntimeEnvironment.getApplication();

  @Test
  public void eachWidgetIsRegisteredWithItsProviderResources() throws Exception {
    // Rows of receiver class, provider XML, preview drawable and description string that the
    // manifest and provider XML must name.
    Object[][] widgets = {
      {BugetelMare.class, R.xml.widgetprovider_bugetelmare, R.drawable.bugetelmare_preview, R.string.widget_bugetelmare_description},
      {BugetelMediu.class, R.xml.widgetprovider_bugetelmediu, R.drawable.bugetelmediu_preview, R.string.widget_bugetelmediu_description},
      {BugetelMic.class, R.xml.widgetprovider_bugetelmic, R.drawable.bugetelmic_preview, R.string.widget_bugetelmic_description},
    };
    PackageManager packageManager = context.getPackageManager();
    for (Object[] widget : widgets) {
      // getReceiverInfo throws when the receiver is not declared; GET_META_DATA is needed for
      // metaData to hold the provider reference.
      ActivityInfo receiver = packageManager.getReceiverInfo(new ComponentName(context, (Class<?>) widget[0]), PackageManager.GET_META_DATA);
      assertEquals(widget[1], receiver.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER));
      XmlResourceParser provider = receiver.loadXmlMetaData(packageManager, AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
      // Advances to the root element, whose attributes name the preview image.
      while (provider.next() != XmlResourceParser.START_TAG) { }
      assertEquals(widget[2], provider.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "previewImage", 0));
      assertEquals(widget[3], receiver.descriptionRes);
    }
    assertEquals("Bugetel", context.getString(R.string.app_name));
  }

  @Test
  public void updateIsHandedOnUnderTheWidgetsOwnName() {
    new BugetelMic().onReceive(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
      .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {7}));
    // The message names the receiver's simple class name, the id from EXTRA_APPWIDGET_IDS and
    // WIDGET_UPDATE as the action; only the first log entry is checked.
    assertEquals("widgetName=BugetelMic widgetId=7 action=WIDGET_UPDATE", ShadowLog.getLogsForTag("RNWidgetProvider").get(0).msg);
  }
}
