/*
 * Stand-in for react-native-android-widget's RNWidgetProvider. The library is built only by React
 * Native's Gradle plugin and renders through the app's JS widget task handler; neither can run here.
 * Plain: each widget event is handed on as a log line under the tag RNWidgetProvider, naming the
 * widget by its class simple name, with the widget id and the action.
 */
package com.reactnativeandroidwidget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.util.Log;

public class RNWidgetProvider extends AppWidgetProvider {
  @Override
  public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
    handOn(appWidgetIds, "WIDGET_UPDATE");
  }

  @Override
  public void onDeleted(Context context, int[] appWidgetIds) {
    handOn(appWidgetIds, "WIDGET_DELETED");
  }

  private void handOn(int[] appWidgetIds, String action) {
    for (int widgetId : appWidgetIds) {
      Log.i("RNWidgetProvider", "widgetName=" + getClass().getSimpleName() + " widgetId=" + widgetId + " action=" + action);
    }
  }
}
