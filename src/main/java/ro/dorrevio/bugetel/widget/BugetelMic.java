/*
 * Widget provider with an empty body, so all its behavior is inherited unchanged from
 * RNWidgetProvider.
 */
package ro.dorrevio.bugetel.widget;

import com.reactnativeandroidwidget.RNWidgetProvider;

public class BugetelMic extends RNWidgetProvider {}
