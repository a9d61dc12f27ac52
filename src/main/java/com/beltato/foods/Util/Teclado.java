/*
 * Shows or hides the soft keyboard for an activity through InputMethodManager. mostra toggles the
 * keyboard with SHOW_FORCED, so calling it while the keyboard is already showing hides it. esconde
 * acts only when a view has focus, because it needs that view's window token.
 */
package com.beltato.foods.Util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class Teclado
{
  public static void mostra(Activity activity)
  {
    InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
    if (inputMethodManager != null)
    {
      inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }
  }

  public static void esconde(Activity activity)
  {
    // Verifica se há uma view com foco antes de prosseguir
    View view = activity.getCurrentFocus();
    if (view != null)
    {
      InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
      if (imm != null)
      {
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
      }
    }
  }
}
