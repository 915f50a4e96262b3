/*
 * Exposes a plain Android TimePicker to React Native under the view name "TimePicker", building a
 * new one for each view instance.
 */
package net.landezo.app;

import android.content.Context;
import android.widget.TimePicker;

import com.facebook.react.uimanager.ViewManager;

public class TimePickerViewManager extends ViewManager<TimePicker> {
  @Override
  public String getName() {
    return "TimePicker";
  }

  @Override
  protected TimePicker createViewInstance(Context context) {
    return new TimePicker(context);
  }
}
